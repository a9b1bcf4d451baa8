/*
 * Stores the latest percent on the attachment before drawing it, so a later rebind with status 5
 * restores the same progress on the bar.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

class PercentUpdateRunnable implements Runnable {

        final ClickDownloadCallback callback;
        final int percent;

        PercentUpdateRunnable(ClickDownloadCallback downloadCallback, int startupPercent) {
            this.callback = downloadCallback;
            this.percent = startupPercent;
        }

        @Override
        public void run() {
            callback.listener.attachment.setProcessPercent(percent);
            callback.holder.progressBar.setProgress(callback.listener.attachment.getProcessPercent());
        }
    }
