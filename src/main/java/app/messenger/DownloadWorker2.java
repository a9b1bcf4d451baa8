/*
 * Reads result answers from a transfer connection on a thread started in the constructor. Each
 * answer is read from the task's input stream and decrypted with the session cipher when flagged,
 * and its last digit goes to task.onResultCode. The loop runs until stop is called or the task is
 * no longer connected, and an I/O or runtime failure also ends it. Afterwards the task is either
 * closed quietly or finished with the error text.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;

import java.io.IOException;

/**
 * The reader of a TransferTask that sends its file (isUpload false), on its own thread: each
 * server answer is a 6-byte header (five digits giving the body length plus one, then 1 when the
 * body is encrypted) and a body whose last digit is the result code handed to onResultCode. The loop ends as in
 * UploadWorker.
 */
public class DownloadWorker2 extends AbstractTask implements Runnable {
    private final TransferTask task;
    private final Thread thread;
    /**
     * volatile, so the flag that stop sets on another thread is seen by the loop.
     */
    private volatile boolean stopped;

    public DownloadWorker2(TransferTask task) {
        super(task);
        this.task = task;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        stopped = true;
        thread.interrupt();
    }

    @Override
    public void run() {
        String error = "unknown error";
        try {
            while (!stopped && task.isConnected()) {
                String header = new String(UploadWorker.readFully(task.getInputStream(), 6), "UTF8");
                // Example: header "000111" gives 11 - 1 = 10 body bytes, and the sixth character
                // '1' marks the body as encrypted. A non-digit length throws
                // NumberFormatException, which ends the loop.
                int bodySize = Integer.parseInt(header.substring(0, 5)) - 1;
                boolean encrypted = header.charAt(5) == '1';
                String body = new String(UploadWorker.readFully(task.getInputStream(), bodySize), "UTF8");
                if (encrypted) {
                    // trim removes leading and trailing whitespace from the decrypted text before
                    // its last character is taken.
                    body = task.session.getCipher().decrypt(body).trim();
                }
                Logger2.logDebug("DownloadWorker2", "REV UPLOAD FILE: " + body);
                // Only the final character is used; an empty body throws
                // StringIndexOutOfBoundsException and ends the loop.
                task.onResultCode(Integer.parseInt(body.substring(body.length() - 1)));
            }
        } catch (IOException | RuntimeException e) {
            error = e.getMessage();
        }
        // A closing task only gets its streams closed. Otherwise finishWithError receives the
        // exception message, or "unknown error" when the loop ended through stop or disconnection.
        if (task.isClosing()) {
            task.closeStreams();
        } else {
            task.finishWithError(error);
        }
    }
}
