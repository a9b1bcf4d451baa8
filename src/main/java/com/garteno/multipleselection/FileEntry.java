/*
 * Wraps a File with a mutable selection flag and its last-modified time, read once at construction
 * and kept as both a Calendar and a Date. Ordering compares those stored dates, so an ascending
 * sort puts the oldest entries first.
 */
package com.garteno.multipleselection;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class FileEntry implements Comparable<FileEntry> {

    private File file;
    private boolean selected;
    private Calendar calendar;
    /**
     * Both time fields are snapshots; later changes to the file on disk do not update them.
     */
    private Date date;

    /**
     * File.lastModified returns 0 for a missing or unreadable file, so such an entry dates to the
     * epoch and sorts first.
     */
    public FileEntry(File file) {
        this.file = file;
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(file.lastModified());
        date = new Date(file.lastModified());
    }

    /**
     * Same as the one-argument constructor but sets the initial selection; the other leaves
     * selected false.
     */
    public FileEntry(File file, boolean selected) {
        this.file = file;
        this.selected = selected;
        calendar = Calendar.getInstance();
        calendar.setTimeInMillis(file.lastModified());
        date = new Date(file.lastModified());
    }

    public File getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Equal timestamps return 0, so under a stable sort such as Collections.sort, entries with the
     * same time keep their original relative order.
     */
    @Override
    public int compareTo(@NonNull FileEntry fileEntry) {
        return this.getDate().compareTo(fileEntry.getDate());
    }

    public Date getDate() {
        return date;
    }
}
