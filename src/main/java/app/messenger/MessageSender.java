/*
 * Runs one background thread that drains a queue of outgoing messages onto the session's output
 * stream. enqueue adds a message and wakes the thread. run takes messages from the head in order:
 * binary messages go out as raw bytes, and XML messages go out as a length prefix followed by
 * either a compressed body behind a "<ZIP>" marker or plain text through the writer. stop ends the
 * loop and closes the writer, and any exception also ends it and disconnects the session.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

class MessageSender extends BaseMessageSender implements Runnable {
	private ClientSession session;

	private final Vector queue;
	private boolean stopped;
	private Thread thread;
	private PrintWriter writer;

	/**
	 * The thread starts here, so it can begin writing before the constructor's caller continues.
	 */
	public MessageSender(ClientSession session) throws IOException {
		this.session = session;
		this.writer = session.getWriter();
		this.queue = new Vector();
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void enqueue(XmlMessage message) {
		synchronized (queue) {
			// Vector.contains uses equals, so a message equal to one already waiting is dropped.
			if (!queue.contains(message)) {
				queue.add(message);
			}
			queue.notifyAll();
		}
	}

	@Override
	public void run() {

		try {
			while (!stopped) {
				if (queue.size() > 0) {
					XmlMessage message = (XmlMessage) queue.remove(0);
					if (message instanceof BinaryMessage) {
						BinaryMessage attachmentMessage = (BinaryMessage) message;
						session.getOutputStream().write(attachmentMessage.getData(), attachmentMessage.getOffset(), attachmentMessage.getLength());
						session.getOutputStream().flush();
					} else {
						String xml = message.toXmlBody();
						String formattedXml = session.codec.getFormatter().format(xml);
						Logger2.logDebug("MessageSender", "SEND: " + xml);
						if (message.isEnabled()) {
							byte[] xmlBody = formattedXml.getBytes("utf-8");
							byte[] compressedXmlBody = session.codec.getCompressor().compress(xmlBody);
							// length prefix covers the "<ZIP>" marker as well
							byte[] lengthBytes = HexUtils.intToBytes(compressedXmlBody.length + 5);
							// For example, a 20-byte compressed body gives a prefix value of 25.
							session.getOutputStream().write(lengthBytes);
							session.getOutputStream().write("<ZIP>".getBytes());
							session.getOutputStream().write(compressedXmlBody);
							writer.flush();
						} else {
							// The prefix counts UTF-8 bytes, not chars, so "é" counts as 2. The
							// char count is kept only if encoding throws.
							int xmlBodyLength = formattedXml.length();
							try {
								xmlBodyLength = formattedXml.getBytes("utf-8").length;
							} catch (Exception e) {
							}
							byte[] lengthBytes = HexUtils.intToBytes(xmlBodyLength);
							session.getOutputStream().write(lengthBytes);
							writer.write(formattedXml);
							writer.flush();
						}
						if (message instanceof NotifyingPacket && session.getListener() != null) {
							session.getListener().onMessageSent();
						}
					}
				} else {
					try {
						synchronized (queue) {
							// The check happens under the lock that enqueue and stop notify on, so
							// a wake-up sent just before waiting is not lost.
							if (queue.isEmpty() && !stopped) {
								queue.wait();
							}
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			// Any failure ends the loop for good; the thread is not restarted.
			e.printStackTrace();
			if (session.isClosing()) {
				// channel was explicitly closed
				session.disconnect();
			} else {
				// unexpected error: notify the listener
				session.disconnect();
				if (session.getListener() != null) {
					session.getListener().onError(new ErrorEvent(e.getMessage()));
				}
			}
		}
	}

	@Override
	public synchronized void stop() {
		stopped = true;
		synchronized (queue) {
			queue.notifyAll();
		}
		if (null != thread) {
			thread.interrupt();
		}
		if (writer != null) {
			writer.close();
		}
	}
}
