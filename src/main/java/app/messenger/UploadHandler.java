/*
 * The constructor starts the worker thread at once, and stop ends it with a flag and an interrupt.
 * Replies arrive as frames: a six-byte header, then a body whose length the header gives. The
 * reader alternates between the two using state and responseLength. When the loop ends, the
 * transfer's streams are closed if it is closing; otherwise the transfer fails with the last error
 * text.
 */
package app.messenger;

import java.io.IOException;
import java.net.SocketTimeoutException;

/**
 * Reads the server's responses to an upload on its own thread and reports each
 * result code, a failure or the end of the transfer.
 */
public class UploadHandler extends AbstractTask implements Runnable {

    private ResumableFileTransfer transfer;

    private Thread thread;

    private boolean stopped;

    public UploadHandler(ResumableFileTransfer task) {
        super(task);
        this.transfer = task;
        thread = new Thread(this);
        thread.start();
    }

    @Override
    public void stop() {
        stopped = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        byte[] responseBuffer = null;
        int readByte = 0;
        String errorString = "unknown error";

        // default response length for upload
        int responseLength = 6;
        int state = 1;
        boolean isEncrypted = true;

        while (!stopped) {
            try {
                // When the session is not connected, the loop ends without an error message.
                if (transfer.isConnected()) {
                    if (responseBuffer == null) {
                        // reset data
                        responseBuffer = new byte[responseLength];
                        readByte = 0;
                    }

                    // read data from server
                    byte[] data = responseBuffer;
                    // A read can return fewer bytes than asked, so readByte carries the fill level
                    // across passes until the frame is full.
                    int remain = responseLength - readByte;
                    int read = transfer.getInputStream().read(data, readByte, remain);
                    if (read >= 0) {
                        readByte += read;
                        if (readByte >= responseLength) {
                            if (state == 1) {
                                // get response length
                                String s = new String(responseBuffer, "UTF8");
                                // The first five characters give a decimal number, and the body is
                                // read as that number less one; the sixth character is 1 for an
                                // encrypted body. For example, header "000171" gives a 16-byte
                                // encrypted body.
                                responseLength = Integer.parseInt(s.substring(0, 5)) - 1;
                                isEncrypted = Integer.parseInt(s.substring(5, 6)) == 1;

                                state = 2;
                            } else {
                                String s = new String(responseBuffer, "UTF8");
                                if (isEncrypted) {
                                    s = transfer.session.getCipher().decrypt(s).trim();
                                }

                                DebugLog.log("REV UPLOAD FILE: " + s);

                                // Only the last character of the decrypted, trimmed reply is the
                                // result code; a non-digit there throws NumberFormatException,
                                // which the generic catch turns into a failure.
                                s = s.substring(s.length() - 1);

                                int resCode = Integer.parseInt(s);
                                transfer.handleResult(resCode);

                                responseLength = 6;
                                state = 1;
                            }
                            // Clearing the buffer makes the next pass allocate one sized for the
                            // next frame.
                            responseBuffer = null;
                        }
                    } else {
                        DebugLog.log("end of stream and throw exception" + read);
                        // End of stream becomes a failure whose message is unknown error.
                        throw new Exception("unknown error");
                    }
                } else {
                    break;
                }
            } catch (SocketTimeoutException e) {
                errorString = e.getMessage();
                break;
            } catch (IOException e1) {
                errorString = e1.getMessage();
                break;
            } catch (Exception e) {
                errorString = e.getMessage();
                break;
            }
        }

        // When the loop ends through stop or lost connection while the transfer is not closing,
        // errorString is still unknown error and the transfer fails with it.
        if (transfer.isClosing()) {
            transfer.closeStreams();

        } else {
            transfer.fail(errorString);
        }
    }

}
