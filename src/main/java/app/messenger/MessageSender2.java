/*
 * Sends queued messages on a dedicated background thread that starts in the constructor. Binary
 * messages are written raw to the session's output stream. All other messages are encoded, written
 * with a byte-length header, and may trigger a sent callback. Any send failure ends the thread and
 * closes the session, and stop() wakes and ends the loop.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

class MessageSender2 extends BaseMessageSender implements Runnable {
    private ClientSession session;
    private PrintWriter writer;
    /**
     * Shared by callers of enqueue and the sender thread. Its monitor is also used to make the
     * thread sleep while it is empty and to wake it.
     */
    private final Vector queue;
    private Thread thread;
    private boolean stopped;

    public MessageSender2(ClientSession session) throws IOException {
        this.session = session;
        this.writer = session.getWriter();
        queue = new Vector();
        thread = new Thread(this);
        thread.start();
    }
    @Override
    public void enqueue(XmlMessage msg) {
        synchronized (queue) {
            if (!queue.contains(msg)) {
                queue.add(msg);
            }
            queue.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                if (queue.size() > 0) {
                    // Only this thread removes items, so the size check followed by remove(0)
                    // takes the oldest message in order.
                    XmlMessage msg = (XmlMessage) queue.remove(0);
                    if (msg instanceof BinaryMessage) {
                        BinaryMessage bm = (BinaryMessage) msg;
                        session.getOutputStream().write(bm.getData(), bm.getOffset(), bm.getLength());
                        session.getOutputStream().flush();
                    } else {
                        String xml = msg.toXml();
                        String encoded = session.protocol.getEncoder().encode(xml);
                        // The header must carry the UTF-8 byte count, not the character count. For
                        // example, a string of three two-byte characters gives 6. If encoding
                        // fails, the character count is used instead.
                        int len = encoded.length();
                        try {
                            len = encoded.getBytes("utf-8").length;
                        } catch (Exception ex) {

                        }
                        Logger2.logDebug("MessageSender2", "SEND: " + len + xml);
                        // length prefix precedes the payload
                        byte[] header = HexUtils.intToBytes(len);
                        session.getOutputStream().write(header);
                        writer.write(encoded);//send data
                        writer.flush();
                        if (msg instanceof NotifyingPacket && session.getCallback() != null) {
                            session.getCallback().onSent();
                        }
                    }
                } else {
                    try {
                        synchronized (queue) {
                            // The emptiness check is repeated under the lock, so a message added
                            // between the outer check and the wait is not missed.
                            if (queue.isEmpty()) {
                                queue.wait();
                            }
                        }
                    } catch (Exception ex2) {

                    }
                }
            }
        } catch (Exception ex3) {
            // Either way the session is closed, but the error callback fires only when the session
            // was not already closed, so a deliberate shutdown produces no error.
            if (session.isClosed()) {
                session.close();
            } else {
                session.close();
                if (session.getCallback() != null) {
                    session.getCallback().onError(new ErrorEvent(ex3.getMessage()));
                }
            }
        }
    }

    @Override
    public synchronized void stop() {
        // The flag is set before waking the thread, so the woken loop sees it and exits.
        stopped = true;
        synchronized (queue) {
            queue.notifyAll();
        }
        if (thread != null) {
            thread.interrupt();
        }
        if (writer != null) {
            writer.close();
        }
    }
}
