/*
 * Sends outgoing packets for a ClientSession on its own thread, which the constructor starts.
 * enqueue adds a message unless an equal one is already queued, then wakes the thread. run takes
 * messages in FIFO order: binary messages go raw to the output stream, and XML messages go
 * encrypted with a length prefix to the writer. Any exception ends the loop and terminates the
 * session, and if the session was not already stopped it reports an ErrorEvent to the listener.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.Vector;

class PacketSender extends BaseMessageSender implements Runnable {

    private ClientSession clientSession;
    private PrintWriter out;
    private final Vector sendingQueue;

    private Thread t;
    private boolean bSessionClosed;

    public PacketSender(ClientSession session) throws IOException {
        clientSession = session;
        out = session.getWriter();
        sendingQueue = new Vector();
        t = new Thread(this);
        t.start();
    }

    @Override
    public void enqueue(XmlMessage xmlmessage) {
        synchronized (sendingQueue) {
            // The duplicate check uses the message's equals, so enqueuing a message that is
            // already pending has no effect.
            if (!sendingQueue.contains(xmlmessage)) {
                sendingQueue.add(xmlmessage);
            }
            sendingQueue.notifyAll();
        }

    }

    @Override
    public void run() {
        try {
            while (!bSessionClosed) {
                if (sendingQueue.size() > 0) {
                    XmlMessage packet = (XmlMessage) sendingQueue.remove(0);
                    String strXMl;
                    String encryptedXML;
                    String lenXML;

                    if (packet instanceof BinaryMessage) {
                        BinaryMessage packetSend = (BinaryMessage) packet;
                        clientSession.getOutputStream().write(packetSend.getData(), packetSend.getOffset(), packetSend.getLength());
                        clientSession.getOutputStream().flush();

                    } else {
                        strXMl = packet.toXml();
                        Logger2.logDebug("PacketSender", "SEND: " + strXMl);
                        encryptedXML = clientSession.security.getCipher().encrypt(strXMl);
                        // five-digit length prefix followed by the packet type marker
                        lenXML = String.format(Locale.ENGLISH, "%05d1%s", encryptedXML.length() + 1, encryptedXML);
                        // A 120-character encrypted body is framed as 00121, then 1, then the
                        // body, because the counted length includes the marker.
                        out.write(lenXML);
                        out.flush();
                        // Only NotifyingPacket messages trigger onPacketSent, and only after the
                        // flush.
                        if (packet instanceof NotifyingPacket && clientSession.getListener() != null) {
                            clientSession.getListener().onPacketSent();
                        }
                    }


                } else {
                    try {
                        synchronized (sendingQueue) {
                            // Checking for emptiness again inside the lock avoids waiting when a
                            // message arrived after the size check above. The notifyAll in enqueue
                            // wakes this wait.
                            if (sendingQueue.isEmpty()) {
                                sendingQueue.wait();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Both branches terminate the session; only a failure while the session is still
            // running is reported as an error.
            if (clientSession.isStopped()) {
                clientSession.terminate();
            } else {
                clientSession.terminate();
                if (clientSession.getListener() != null) {
                    clientSession.getListener().onError(new ErrorEvent(e.getMessage()));
                }
            }


        }
    }

    @Override
    public synchronized void stop() {
        // Setting the flag and then notifying makes a waiting run loop check the flag again and
        // exit. The interrupt also ends a wait that is in progress.
        bSessionClosed = true;
        synchronized (sendingQueue) {
            sendingQueue.notifyAll();
        }
        if (t != null)
            t.interrupt();
        if (out != null)
            out.close();
    }
}
