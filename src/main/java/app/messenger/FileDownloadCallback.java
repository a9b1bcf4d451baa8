/*
 * Receives progress events for one requested download and forwards each one to the UI thread as a
 * small runnable that updates the row. An event is acted on only when its path equals the
 * adapter's buildKey for this listener's entity and the adapter still has a context, so events for
 * other files are dropped.
 */
package app.messenger;

import android.app.Activity;
import android.view.View;

import com.miraria.globalmessenger.ui.screen.groupware.WhisperDetailActivity;

import java.io.File;

class FileDownloadCallback implements WhisperDetailActivity.DownloadProgressCallback {
    final FileClickListener clickListener;
    final View view;

    FileDownloadCallback(FileClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void onError(int requestId, String path) {
        FileClickListener listener = this.clickListener;
        if(listener.adapter.buildKey(listener.entity).equals(path) && listener.adapter.context != null) {
            // Assumes the adapter's context is an Activity; any other context fails this cast with
            // a ClassCastException.
            Activity activity = (Activity)listener.adapter.context;
            activity.runOnUiThread(new DownloadErrorRunnable(this));
        }
    }

    @Override
    public void onStarted(int requestId, String path) {
        FileClickListener listener = this.clickListener;
        if(listener.adapter.buildKey(listener.entity).equals(path) && listener.adapter.context != null) {
            Activity activity = (Activity)listener.adapter.context;
            activity.runOnUiThread(new ProgressRefreshRunnable(this));
        }
    }

    @Override
    public void onProgress(int requestId, String path, int progress) {
        FileClickListener listener = this.clickListener;
        if(listener.adapter.buildKey(listener.entity).equals(path) && listener.adapter.context != null) {
            Activity activity = (Activity)listener.adapter.context;
            // The progress value travels inside the runnable, so the entity's stored progress is
            // changed on the UI thread, not on the thread that delivers the event.
            activity.runOnUiThread(new ProgressUpdateRunnable(this, progress));
        }
    }

    @Override
    public void onComplete(int requestId, String path, File file) {
        FileClickListener listener = this.clickListener;
        if(listener.adapter.buildKey(listener.entity).equals(path) && listener.adapter.context != null) {
            Activity activity = (Activity)listener.adapter.context;
            activity.runOnUiThread(new DownloadCompleteRunnable(this, file));
        }
    }
}
