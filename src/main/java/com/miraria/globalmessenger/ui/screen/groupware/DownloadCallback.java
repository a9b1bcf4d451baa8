/*
 * Relays the events of one attachment download to the listener of its DownloadRunnable, tagging
 * each event with the pager index and the cache key of the entity. On completion it also closes
 * the entity's downloader and removes it from the activity's file cache. On error it reports a
 * failure and asks the activity to cancel, which closes the downloader and deletes the partly
 * written file.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import java.io.File;


class DownloadCallback implements app.messenger.DownloadCallback {
    final DownloadRunnable runnable;

    DownloadCallback(DownloadRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onStart(String url, File file, long currentSize) {
        if (runnable.listener != null) {
            runnable.listener.onFailed(runnable.index, runnable.activity.fileCache.keyOf(runnable.entity));
        }
    }

    /**
     * Turns bytes received into a whole percentage of the entity's size string. For example, 512
     * bytes of a "2048" file gives 512 / 2048 * 100 = 25. A size that isn't numeric throws
     * NumberFormatException.
     */
    @Override
    public void onProgress(String url, File file, long currentSize) {
        float currentSize2 = currentSize * 1.0F;
        long l2 = Long.parseLong(runnable.entity.getSize()) * 1L;
        float floatValue = currentSize2 / l2 * 1.0F * 100;
        if (runnable.listener != null)
            runnable.listener.onProgress(runnable.index, runnable.activity.fileCache.keyOf(runnable.entity), (int) floatValue);
    }

    @Override
    public void onCompleted(String url, String downloadTaskId, File file) {
        if (runnable.listener != null) {
            runnable.listener.onComplete(runnable.index, runnable.activity.fileCache.keyOf(runnable.entity), file);
        }
        // Closing before removing lets the cache shut the downloader down while it can still find
        // it by entity.
        if (runnable.activity.fileCache != null) {
            runnable.activity.fileCache.close(runnable.entity);
        }
        if (runnable.activity.fileCache != null) {
            runnable.activity.fileCache.remove(runnable.entity);
        }
    }

    @Override
    public void onError(int errorCode, String url, File file, Throwable exception) {
        if (runnable.listener != null) {
            runnable.listener.onFailed(runnable.index, runnable.activity.fileCache.keyOf(runnable.entity));
        }
        runnable.activity.cancel(runnable.index, runnable.entity);
    }
}
