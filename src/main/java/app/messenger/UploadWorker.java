/*
 * Starts its own thread in the constructor, so it begins reading as soon as it is built. stop sets
 * a flag and interrupts that thread. run reads header and body pairs from the task's input stream.
 * However the loop ends, run then either closes the task's streams or fails the task.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;

import java.io.IOException;
import java.io.InputStream;

/**
 * The reader of a TransferTask in its isUpload mode, in which the file arrives from the server
 * (the task's flag names the mode from the server's side). On its own thread: the server sends
 * records of a 19-byte header, whose first five digits give the record length (less 14 for the
 * body), then the body, which goes to writeChunk. The loop ends when the task disconnects, on end of stream or on
 * a read error; a task that is closing then closes its streams, any other fails with the error.
 */
public class UploadWorker extends AbstractTask implements Runnable {
    private static final int HEADER_SIZE = 19;

    private final TransferTask task;
    private final Thread thread;
    /**
     * volatile so the reader thread sees a stop made from another thread.
     */
    private volatile boolean stopped;

    public UploadWorker(TransferTask task) {
        super(task);
        this.task = task;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        stopped = true;
        // An interrupt alone may not end a blocked stream read; the flag makes the loop exit at
        // its next check.
        thread.interrupt();
    }

    @Override
    public void run() {
        String error = "unknown error";
        try {
            while (!stopped && task.isConnected()) {
                byte[] header = readFully(task.getInputStream(), HEADER_SIZE);
                String text = new String(header, "UTF8");
                Logger2.logDebug("UploadWorker", "REV DOWNLOAD FILE: " + text);
                // Example: a header starting with 01038 gives 1038 − 1 − 13 = 1024 body bytes.
                int bodySize = Integer.parseInt(text.substring(0, 5)) - 1 - 13;
                task.writeChunk(readFully(task.getInputStream(), bodySize));
            }
        } catch (IOException | RuntimeException e) {
            // A failure to parse the length digits lands here too, as a RuntimeException, and its
            // message becomes the error.
            error = e.getMessage();
        }
        // When the loop ends without an exception, the error passed to finishWithError is still
        // "unknown error".
        if (task.isClosing()) {
            task.closeStreams();
        } else {
            task.finishWithError(error);
        }
    }

    static byte[] readFully(InputStream in, int size) throws IOException {
        byte[] data = new byte[size];
        int done = 0;
        // InputStream.read may return fewer bytes than asked, so it is called again until size
        // bytes are in. End of stream before that throws.
        while (done < size) {
            int read = in.read(data, done, size - done);
            if (read < 0) {
                throw new IOException("end of stream");
            }
            done += read;
        }
        return data;
    }
}
