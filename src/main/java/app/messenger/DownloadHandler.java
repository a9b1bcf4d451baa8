package app.messenger;

import java.io.IOException;
import com.miraria.globalmessenger.util.Logger2;
import java.net.SocketTimeoutException;

/**
 * Reads a stream of alternating records: a fixed 19-byte header, then a body whose size the header
 * gives. Each body is handed to writeChunk.
 */
public class DownloadHandler extends AbstractTask implements Runnable {

    private ResumableFileTransfer callback;
    private Thread worker;
    private boolean cancelled;

    public DownloadHandler(ResumableFileTransfer callback) {
        super(callback);
        // The callback must be set before the thread starts, because run reads it straight away.
        this.callback = callback;
        worker = new Thread(this);
        worker.start();
    }

    @Override
    public void stop() {
        // Setting the flag ends the loop at its next check, and the interrupt wakes a thread
        // blocked in read.
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    @Override
    public void run() {
        String error = "unknown error";
        boolean headerFlag = true;
        byte[] data = null;
        int dataLeftOver = 0;
        int recordSize = 19;
        while (!cancelled) {
            try {
                if (callback.isConnected()) {
                    // A null buffer means a new record starts, sized to the current recordSize.
                    if (data == null) {
                        data = new byte[recordSize];
                        dataLeftOver = 0;
                    }
                    // Reads may return fewer bytes than asked for, so dataLeftOver gathers partial
                    // reads until the buffer is full.
                    int read = callback.getInputStream().read(data, dataLeftOver, data.length - dataLeftOver);
                    // End of stream is raised as an exception so the catch below ends the loop.
                    // Whether this counts as a failure is decided by isClosing.
                    if (read < 0) {
                        Logger2.log("end of stream and throw exception" + read);
                        throw new Exception(error);
                    }
                    dataLeftOver += read;
                    if (dataLeftOver >= data.length) {
                        if(headerFlag) {
                            headerFlag = false;
                            // The first five characters are a decimal length. For example, "00120"
                            // gives a body of 120 - 1 - 13 = 106 bytes. A non-numeric header
                            // throws and ends the loop.
                            String header = new String(data, "UTF8");
                            Logger2.log("REV DOWNLOAD FILE: " + header);
                            // The header starts with the length of the following chunk
                            recordSize = Integer.parseInt(header.substring(
                                    0,
                                    5)
                            ) - 1 - 13;
                        } else {
                            headerFlag = true;
                            recordSize = 19;
                            callback.writeChunk(data);
                        }
                        data = null;
                    }
                } else {
                    // When the session is not connected the loop stops without setting an error.
                    break;
                }
            } catch (SocketTimeoutException e) {
                error = e.getMessage();
                break;
            } catch (IOException e) {
                error = e.getMessage();
                break;
            } catch (Exception e) {
                error = e.getMessage();
                break;
            }
        }
        // The result depends only on isClosing, not on how the loop ended. If nothing was caught,
        // the error stays "unknown error".
        if (callback.isClosing()) {
            callback.closeStreams();
        } else {
            callback.fail(error);
        }
    }
}
