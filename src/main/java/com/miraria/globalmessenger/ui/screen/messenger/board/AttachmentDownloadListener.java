/*
 * Relays download events for one attachment from the HttpDownloader to the FileDownloadCallback
 * held by the owning AttachmentDownloadRunnable. It also clears the activity's task bookkeeping
 * once the file is saved or the download fails. The attachment, callback and activity are all read
 * through that runnable, so one listener serves one download.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import java.io.File;

import app.messenger.DownloadCallback;

class AttachmentDownloadListener implements DownloadCallback {

        final AttachmentDownloadRunnable runnable;

        AttachmentDownloadListener(AttachmentDownloadRunnable runnable) {
            this.runnable = runnable;
        }

        /**
         * The start event is reported through onDownloadComplete; ClickDownloadCallback answers
         * that by redrawing the progress bar from the stored percent.
         */
        @Override public void onStart(String url, File file, long attachmentFileSize) {
            BoardDetailActivity.FileDownloadCallback callback = runnable.callback;
            if (callback != null) {
                callback.onDownloadComplete();
            }
        }

        @Override public void onProgress(String url, File file, long downloadedSize) {
            // Percent of fileSize received: 250 of 1000 bytes gives 25. fileSize must parse as a
            // long. With a size of 0 the float division becomes infinite, which casts to
            // Integer.MAX_VALUE, or NaN, which casts to 0.
            float percent = (downloadedSize * 1F) / Long.parseLong(runnable.attachment.getFileSize()) * 1F * 100;

            BoardDetailActivity.FileDownloadCallback callback = runnable.callback;
            if (callback != null) {
                callback.onDownloadProgress((int)percent);
            }
        }

        @Override public void onCompleted(String url, String saveFilePath, File saveFile) {
            BoardDetailActivity.FileDownloadCallback callback = runnable.callback;
            if (callback != null) {
                // The task key lets the callback ignore completions that belong to other
                // attachments.
                callback.onFileReady(runnable.activity.attachmentDownloader.getTaskKey(runnable.attachment), saveFile);
            }

            // The null checks cover onDestroy, which cancels all tasks and sets
            // attachmentDownloader to null while this thread may still be reporting.
            if (runnable.activity.attachmentDownloader != null) {
                runnable.activity.attachmentDownloader.cancelTask(runnable.attachment);
            }

            if (runnable.activity.attachmentDownloader != null) {
                runnable.activity.attachmentDownloader.onTaskFinished(runnable.attachment);
            }
        }

        @Override public void onError(int errorCode, String url, File failedFile, Throwable t) {
            BoardDetailActivity.FileDownloadCallback callback = runnable.callback;
            if (callback != null) {
                callback.onDownloadFailed();
            }
            // onAttachmentRemoved cancels the task and deletes the file at the attachment's path,
            // but only if a task is still registered.
            runnable.activity.onAttachmentRemoved(runnable.attachment);
        }
    }
