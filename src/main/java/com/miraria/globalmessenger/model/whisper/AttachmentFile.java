/*
 * Pairs a local file with a key and a type flag for use as an attachment. The file's name and size
 * are read from the File each time they are requested.
 */
package com.miraria.globalmessenger.model.whisper;

import java.io.File;

public class AttachmentFile {
    /**
     * TYPE_FILE_NORMAL is the default set by the two-argument constructor; TYPE_FILE_VOICE has to
     * be passed or set explicitly.
     */
    public static final int TYPE_FILE_NORMAL = 1;
    public static final int TYPE_FILE_VOICE = 2;
    private final String contentType = "application/octet-stream"; // Default Value
    private String key;
    private int type;
    private File file;

    public AttachmentFile(String key, File file) {
        this.key = key;
        this.file = file;
        this.type = TYPE_FILE_NORMAL;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        return file.getName();
    }

    public long getFileSize() {
        // File.length() reads the size on each call and gives 0 when the file does not exist.
        return file.length();
    }

    public String getKey() {
        return key;
    }

    public String getContentType() {
        // Returns the same generic binary type for every file, whatever its name or content.
        return "application/octet-stream";
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public AttachmentFile(String key, File file, int type) {
        this.key = key;
        this.file = file;
        this.type = type;
    }
}
