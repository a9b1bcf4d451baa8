/*
 * Marks a failed download with status 3, which bindAttachmentRow shows as the action view without
 * a progress bar. It then refreshes the adapter under its lock and shows an error toast.
 */
package com.miraria.globalmessenger.ui.screen.messenger.board;

import android.widget.Toast;

import com.miraria.bravotalk.R;

class DownloadFailureRunnable implements Runnable {

        final ClickDownloadCallback callback;

        DownloadFailureRunnable(ClickDownloadCallback downloadCallback) {
            this.callback = downloadCallback;
        }

        @Override
        public void run() {
            callback.listener.attachment.setStatus(3);
            synchronized (callback.listener.adapter.lock) {
                callback.listener.adapter.notifyDataSetChanged();
                Toast.makeText(callback.listener.adapter.context, R.string.whisper_download_file_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
