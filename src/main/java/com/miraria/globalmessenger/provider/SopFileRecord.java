/*
 * Value object for one row of the sopfile download table, built either from a positioned Cursor or
 * from explicit values. It has getters only, so fields cannot change after construction.
 */
package com.miraria.globalmessenger.provider;

import android.database.Cursor;
import android.net.Uri;

/**
 * This component encapsulates information about a SopFile record.
 */
public class SopFileRecord {

    /**
     * The content URI for this record
     */
    public static final Uri CONTENT_URI = Uri.parse("content://com.miraria.bravotalk.sopfiledownload/tb_sopfiledownload");

    /**
     * Name of the downloaded file
     */
    private String fileName;

    /**
     * Stored alongside the name and type; both constructors set it.
     */
    private String fileKey;
    /**
     * Type of the downloaded file
     */
    private String fileType;
    /**
     * Size of the file
     */
    private String fileSize;
    /**
     * Timestamp for this record
     */
    private long date;

    /**
     * Creates a new SopFileRecord from the data in a {@link Cursor}.
     *
     * @param c {@link Cursor} to create the record from
     */
    public SopFileRecord(final Cursor c) {

        // The id column is read and its value discarded; no field holds the row id.
        c.getLong(c.getColumnIndex("sopfile_id"));
        fileName = c.getString(c.getColumnIndex("sopfile_file_name"));
        fileKey = c.getString(c.getColumnIndex("sopfile_file_key"));
        fileType = c.getString(c.getColumnIndex("sopfile_file_type"));
        fileSize = c.getString(c.getColumnIndex("sopfile_file_size"));
        // Read as a long from the current cursor row; the caller must position the cursor before
        // constructing.
        date = c.getLong(c.getColumnIndex("sopfile_date"));
    }

    public String getFileKey() {
        return fileKey;
    }
    /**
     * @return File size
     */
    public String getFileSize() {
        return fileSize;
    }

    /**
     * @return Creation time of this record
     */
    public long getDate() {
        return date;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * @return Type of the downloaded file
     */
    public String getFileType() {
        return fileType;
    }

    /**
     * Builds a record without a cursor; the caller supplies the timestamp, which is stored
     * unchanged.
     */
    public SopFileRecord(String fileName, String fileKey, String fileType, String fileSize, long currentDate) {
        this.fileName = fileName;
        this.fileKey = fileKey;
        this.fileType = fileType;
        this.fileSize = fileSize;
        this.date = currentDate;
    }
}
