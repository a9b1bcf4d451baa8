/*
 * Rebinds every row under the adapter's lock after a download starts, so the row shows its status
 * 5 progress state.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

class NotifyAdapterRunnable implements Runnable {

        final AttachmentClickListener listener;

        NotifyAdapterRunnable(AttachmentClickListener clickListener) {
            this.listener = clickListener;
        }

        @Override
        public void run() {
            synchronized (listener.adapter.lock) {
                listener.adapter.notifyDataSetChanged();
            }
        }
    }
