/*
 * Stores the new progress on the entity first and then draws the ring from the entity, so later
 * rebinds show the same value.
 */
package app.messenger;

class ProgressUpdateRunnable implements Runnable {
    final FileDownloadCallback callback;
    final int progress;

    ProgressUpdateRunnable(FileDownloadCallback callback, int progress) {
        this.callback = callback;
        this.progress = progress;
    }

    @Override
    public void run() {
        callback.clickListener.entity.setProcess(progress);
        FileClickListener listener = callback.clickListener;
        listener.holder.progressView.setProgress(listener.entity.getProcess());
    }
}
