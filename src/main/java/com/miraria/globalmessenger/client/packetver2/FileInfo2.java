/*
 * Adds a display name, a type and a message number to HttpFileRequest's transfer fields; all three
 * are plain strings, stored and returned as set.
 */
package com.miraria.globalmessenger.client.packetver2;

/**
 * An HTTP file offered in a room (HTTPFILEREQ): the transfer fields of HttpFileRequest (FILEKEY as
 * name, ROOMKEY as checksum, SENDER as url, RECVER as path, HOSTNAME as digest, SERVERPATH as
 * hash, SERVERFILENAME as signature, TIME as offset, thumbnail as content) plus the file's
 * display name, its type and the message number.
 */
public class FileInfo2 extends HttpFileRequest {
    private String fileName;
    private String fileType;
    /**
     * Kept as text, with no numeric check.
     */
    private String number;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
