/*
 * Holds no state and does no arithmetic: each subclass decides what to do with the total, the
 * progress reports and the end it is given.
 */
package app.messenger;

/**
 * Receives the progress of one transfer: its total size, the bytes moved so far (with the
 * fraction done and the rate in bytes per second) and its end. Called from the transfer's thread.
 */
public abstract class FileTransfer {

    public abstract void postTotal(long totalBytes);

    public abstract void postProgress(long numBytes, long totalBytes, float percent, float speed);

    public abstract void postComplete();
}
