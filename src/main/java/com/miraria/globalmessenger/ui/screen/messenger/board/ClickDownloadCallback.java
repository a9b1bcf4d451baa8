/*
 * Per-row receiver of the download events started by AttachmentClickListener. Each event becomes a
 * runnable posted to the adapter's handler, so views and the adapter are touched on the handler's
 * thread rather than the download thread. Nothing is posted once the adapter's context is null.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import java.io.File;

import app.messenger.FileAttachmentHolder;

class ClickDownloadCallback implements BoardDetailActivity.FileDownloadCallback {

        final AttachmentClickListener listener;
        final FileAttachmentHolder holder;

        ClickDownloadCallback(AttachmentClickListener clickListener, FileAttachmentHolder holder) {
            this.listener = clickListener;
            this.holder = holder;
        }

        @Override
        public void onDownloadFailed() {
            if (listener.adapter.context != null) {
                listener.adapter.handler.post(new DownloadFailureRunnable(this));
            }
        }

        @Override
        public void onDownloadComplete() {
            if (listener.adapter.context != null) {
                listener.adapter.handler.post(new ProgressRefreshRunnable(this));
            }
        }

        @Override
        public void onDownloadProgress(int percent) {
            if (listener.adapter.context != null) {
                listener.adapter.handler.post(new PercentUpdateRunnable(this, percent));
            }
        }

        @Override
        public void onFileReady(String managerKey, File file) {
            // Accepts a finished file only if its key matches the one this row's attachment
            // builds, so another attachment's completion cannot open this row's file.
            String attachmentManageKeyForCallback = BoardAttachmentTasks.buildTaskKey(listener.attachment);
            if (attachmentManageKeyForCallback.equals(managerKey)) {
                if (listener.adapter.context != null) {
                    listener.adapter.handler.post(new DownloadSuccessRunnable(this, file));
                }
            }
        }
    }
