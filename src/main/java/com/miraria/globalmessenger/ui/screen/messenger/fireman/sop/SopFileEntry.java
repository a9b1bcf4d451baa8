/*
 * Holds one downloadable file's name, source URL and HttpDownloader, plus an integer status that
 * starts at 0 and a File that stays null until setFile is called.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.sop;

import java.io.File;

import app.messenger.HttpDownloader;

public class SopFileEntry {
    private File file;
    private String name;
    private String url;
    private HttpDownloader callback;
    private int status;

    public SopFileEntry(String name, String url, HttpDownloader callback) {
        this.name = name;
        this.url = url;
        this.callback = callback;
        this.status = 0;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    public HttpDownloader getCallback() {
        return callback;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Both status and file can be changed after construction, while name, url and callback are
     * fixed by the constructor.
     */
    public void setFile(File f) {
        this.file = f;
    }
}
