/*
 * Redraws the row's progress bar from the percent already stored on the attachment, without
 * changing that percent.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

class ProgressRefreshRunnable implements Runnable {

        final ClickDownloadCallback callback;

        ProgressRefreshRunnable(ClickDownloadCallback downloadCallback) {
            this.callback = downloadCallback;
        }

        @Override
        public void run() {
            callback.holder.progressBar.setProgress(callback.listener.attachment.getProcessPercent());
        }
    }
