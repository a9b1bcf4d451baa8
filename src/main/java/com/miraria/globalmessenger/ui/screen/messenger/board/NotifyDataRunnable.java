/*
 * Rebinds every row under the adapter's lock after a local file is opened, so the row shows status
 * 1.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

class NotifyDataRunnable implements Runnable {

        final AttachmentClickListener listener;

        NotifyDataRunnable(AttachmentClickListener clickListener) {
            this.listener = clickListener;
        }

        @Override
        public void run() {
            synchronized (listener.adapter.lock) {
                listener.adapter.notifyDataSetChanged();
            }
        }
    }
