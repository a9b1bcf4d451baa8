/*
 * Redraws the row's progress ring from the progress already stored on the entity, without changing
 * it; posted when a download starts.
 */
package app.messenger;

class ProgressRefreshRunnable implements Runnable {
    final FileDownloadCallback callback;

    ProgressRefreshRunnable(FileDownloadCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        FileClickListener listener = this.callback.clickListener;
        listener.holder.progressView.setProgress(listener.entity.getProcess());
    }
}
