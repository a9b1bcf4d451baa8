/*
 * Runs on the UI thread after a matching download finishes. It marks the entity with status 1,
 * refreshes the list under the adapter's data lock, then passes the downloaded file's absolute
 * path to openFile.
 */
package app.messenger;

import java.io.File;

class DownloadCompleteRunnable implements Runnable {
    final FileDownloadCallback callback;
    final File file;

    DownloadCompleteRunnable(FileDownloadCallback callback, File file) {
        this.callback = callback;
        this.file = file;
    }

    @Override
    public void run() {
        callback.clickListener.entity.setStatus(1);
        synchronized(callback.clickListener.adapter.dataLock) {
            callback.clickListener.adapter.notifyDataSetChanged();
        }
        FileClickListener listener = callback.clickListener;
        listener.adapter.openFile(listener.entity, callback.view, file.getAbsolutePath(), false);
    }
}
