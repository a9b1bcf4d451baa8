/*
 * Forwards events from one attachment download to the owning task's progress callback, tagging
 * each with the row position and the cache key of the item. Every forward is skipped when the task
 * has no callback or the activity's file cache is already null, so events that arrive after
 * onDestroy do nothing. On completion the item's downloader is closed and then removed from the
 * cache. On error the activity's cancelDownload closes the downloader and deletes the partly
 * written file.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.miraria.globalmessenger.service.WhisperFileCache;
import com.miraria.globalmessenger.util.Logger2;

import java.io.File;

import app.messenger.DownloadCallback;

class WhisperDetailActivity$DownloadTask$DownloadListener2 implements DownloadCallback {
    final WhisperDetailActivity$DownloadTask task;

    WhisperDetailActivity$DownloadTask$DownloadListener2(WhisperDetailActivity$DownloadTask whisperDetailActivity$DownloadTask) {
        this.task = whisperDetailActivity$DownloadTask;
    }

    @Override
    public void onStart(String downloadUrl, File localFile, long filesize2) {
        WhisperFileCache cache = this.task.activity.fileDownloader;
        if (this.task.callback != null && cache != null) {
            this.task.callback.onStarted(this.task.position, cache.keyOf(this.task.item));
        }
    }

    @Override
    public void onProgress(String downloadUrl, File localFile, long progress2) {
        // Divides the bytes received by the file size declared on the item, parsed from its string
        // form, and scales to a percentage; e.g. 512 of 2048 bytes gives 25.0, passed on truncated
        // to 25.
        float percent = (((float) progress2) * 1.0f) / ((float) Long.parseLong(this.task.item.getFile().getSize())) * 1.0f * 100.0f;
        Logger2.logDebug("Progress", "" + percent);
        WhisperFileCache cache = this.task.activity.fileDownloader;
        if (this.task.callback != null && cache != null) {
            this.task.callback.onProgress(this.task.position, cache.keyOf(this.task.item), (int) percent);
        }
    }

    @Override
    public void onCompleted(String downloadUrl, String requestCode, File localFile) {
        WhisperFileCache cache = this.task.activity.fileDownloader;
        if (this.task.callback != null && cache != null) {
            this.task.callback.onComplete(this.task.position, cache.keyOf(this.task.item), localFile);
        }
        if (this.task.activity.fileDownloader != null) {
            this.task.activity.fileDownloader.close(this.task.item);
        }
        if (this.task.activity.fileDownloader != null) {
            this.task.activity.fileDownloader.remove(this.task.item);
        }
    }

    @Override
    public void onError(int errorCode, String downloadUrl, File localFile, Throwable crexCode) {
        WhisperFileCache cache = this.task.activity.fileDownloader;
        if (this.task.callback != null && cache != null) {
            this.task.callback.onError(this.task.position, cache.keyOf(this.task.item));
        }
        this.task.activity.cancelDownload(this.task.position, this.task.item);
    }
}
