/*
 * Completes a successful download: status 1 hides the row's progress and action views, and the
 * saved file is opened through the adapter before a refresh under its lock. openAttachment still
 * shows the interrupt dialog if the attachment's own path lacks a complete file.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import java.io.File;

class DownloadSuccessRunnable implements Runnable {

        final ClickDownloadCallback callback;
        final File file;

        DownloadSuccessRunnable(ClickDownloadCallback downloadCallback, File file) {
            this.callback = downloadCallback;
            this.file = file;
        }

        @Override
        public void run() {
            callback.listener.attachment.setStatus(1);
            callback.listener.adapter.openAttachment(callback.listener.attachment, file.getAbsolutePath(), false, false);
            synchronized (callback.listener.adapter.lock) {
                callback.listener.adapter.notifyDataSetChanged();
            }
        }
    }
