/*
 * Tracks running attachment downloads in a map from "board_" plus the file key to its
 * HttpDownloader. Callers check hasTask before starting, register with setTask, and drop the entry
 * with onTaskFinished when a download ends, or with cancelTask or cancelAll to stop it. All map
 * access is synchronized on this object, so these calls may come from different threads.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import android.content.Context;

import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;

import java.util.HashMap;
import java.util.Map;

import app.messenger.HttpDownloader;

/**
 * The running attachment downloads of a board post, one downloader per attachment, keyed by the
 * attachment's file key.
 */
public class BoardAttachmentTasks {
    private final Map<String, HttpDownloader> tasks = new HashMap<>();

    public BoardAttachmentTasks(Context context) {
    }

    public static String buildTaskKey(BoardAttachment attachment) {
        // Attachments with the same file key share one slot, so a second setTask overwrites the
        // stored downloader.
        return "board_" + attachment.getFileKey();
    }

    public String getTaskKey(BoardAttachment attachment) {
        return buildTaskKey(attachment);
    }

    public synchronized boolean hasTask(BoardAttachment attachment) {
        return tasks.containsKey(buildTaskKey(attachment));
    }

    public synchronized void setTask(BoardAttachment attachment, HttpDownloader downloader) {
        tasks.put(buildTaskKey(attachment), downloader);
    }

    public synchronized HttpDownloader getTask(BoardAttachment attachment) {
        return tasks.get(buildTaskKey(attachment));
    }

    /** Stops the attachment's download and forgets it. */
    public synchronized void cancelTask(BoardAttachment attachment) {
        // The entry is removed before cancel, so a later onTaskFinished for the same attachment
        // finds nothing to remove.
        HttpDownloader downloader = tasks.remove(buildTaskKey(attachment));
        if (downloader != null) {
            downloader.cancel();
        }
    }

    /** Forgets a download that has ended by itself. */
    public synchronized void onTaskFinished(BoardAttachment attachment) {
        tasks.remove(buildTaskKey(attachment));
    }

    public synchronized void cancelAll() {
        for (HttpDownloader downloader : tasks.values()) {
            downloader.cancel();
        }
        // The map is cleared only after the loop, so it is not changed while its values are being
        // iterated.
        tasks.clear();
    }
}
