/*
 * Runs on the UI thread after a matching download fails. It sets status 3, which onBindViewHolder
 * shows as the error icon, refreshes the list under the data lock and shows a short toast.
 */
package app.messenger;

import android.widget.Toast;

import com.miraria.bravotalk.R;

class DownloadErrorRunnable implements Runnable {
    final FileDownloadCallback callback;

    DownloadErrorRunnable(FileDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.clickListener.entity.setStatus(3);
        synchronized(callback.clickListener.adapter.dataLock) {
            callback.clickListener.adapter.notifyDataSetChanged();
        }
        Toast.makeText(callback.clickListener.adapter.context,
                R.string.whisper_download_file_error, Toast.LENGTH_SHORT).show();
    }
}
