/*
 * Reads framed packets from a ClientSession's input stream on a thread that the constructor
 * starts. Reading ends when stop is called, the session stops running, or an error occurs. Each
 * frame is a six-byte header followed by a body; compressed bodies are decrypted. The body text
 * selects a parser and a listener by substring match, and the parsed item, plus any extension
 * packets inside it, goes to that listener. On exit the session is disconnected.
 */
package app.messenger;

import com.miraria.globalmessenger.util.Logger2;
import android.text.TextUtils;

import com.miraria.core.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;

class ResponseReader extends AbstractTask implements Runnable {

	private Thread thread;
	private ClientSession session;
	private boolean stopped;

	public ResponseReader(ClientSession session) {
		super(session);
		this.session = session;
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Returns the parser for the first key, in the map's iteration order, that appears anywhere in
	 * the packet text, so overlapping keys resolve by that order; returns null if none match.
	 */
	private ResponseParser findParser(String pattern) {
		if (session.getParsers().size() == 0) {
			return null;
		}
		for (Object object : session.getParsers().keySet()) {
			if (pattern.contains(object.toString())) {
				return (ResponseParser) session.getParsers().get(
						object.toString());
			}
		}
		return null;
	}

	/**
	 * Extension strings are always decrypted, unlike main packets; null or empty input is ignored,
	 * and an extension with no matching parser is dropped.
	 */
	private void dispatchExtension(String extensionDecrypt) {
		if (!TextUtils.isEmpty(extensionDecrypt)) {
			String decryptedPacket = session.sessionState.getDecryptor()
					.decrypt(extensionDecrypt).trim();
			ResponseParser parser = findParser(decryptedPacket);
			if (parser != null) {
				BaseItem itemExtension = (BaseItem) parser.parse(decryptedPacket);
				itemExtension.setExtension(true);
				ResponseListener listener = findListener(decryptedPacket);
				if (listener != null) {
					listener.handle(itemExtension);
				}
			}
		}
	}

	@Override
	public synchronized void stop() {
		stopped = true;
		if (thread != null) {
			thread.interrupt();
		}
	}

	@Override
	public void run() {
		String errMsg = "unknown error";
		int status = 1;
		int lengthLeft = 6;
		boolean compressed = false;
		byte[] buf = null;
		int pos = 0;

		while (!stopped) {
			try {
				if (session.isRunning()) {
					if (buf == null) {
						buf = new byte[lengthLeft];
						pos = 0;
					}
					// A read may return fewer bytes than asked for, so pos accumulates and the
					// loop repeats until the buffer is full.
					int count = session.getInputStream().read(buf, pos, lengthLeft - pos);
					if (count < 0) {
						Logger2.logDebug("ResponseReader", "end of stream and throw exception" + count);
						throw new Exception("unknown error");
					}
					pos += count;
					if (pos < lengthLeft) {
						continue;
					}
					if (status == 1) { // read protocol header
						String s = new String(buf, "UTF8");
						// Example: header "001231" gives a 122-byte body (123 - 1) with
						// compression on; a non-numeric header throws and ends the loop.
						lengthLeft = Integer.parseInt(s.substring(0, 5)) - 1;
						compressed = Integer.parseInt(s.substring(5, 6)) == 1;

						status = 2; // body
					} else {

						String packet = new String(buf, "UTF8");
						if (compressed) {
							if (session.sessionState.getDecryptor().isFileMode()) {
								// In file mode the hex body is decoded to bytes, written to a
								// temporary file in the data directory, and decrypted from that
								// file.
								File fileTemp = new File(session.sessionState.getDataDir(), "temp.user.abc.gksz.sss");
								FileUtils.writeBytes(fileTemp, HexUtils.fromHex(packet));
								packet = session.sessionState.getDecryptor().decrypt(fileTemp).trim();
							} else {
								packet = session.sessionState.getDecryptor().decrypt(packet).trim();
							}
						}

						ResponseParser parser = findParser(packet);
						BaseItem response = null;
						if (parser != null) {

							response = (BaseItem) parser.parse(packet);
							/*
							 * if response has extension
							 */
							if (response.hasExtension()) {
								if (response.getListDecrypt() != null && response.getListDecrypt().size() > 0) {
									for (String extensionDecrypt : response.getListDecrypt()) {
										dispatchExtension(extensionDecrypt);
									}
								} else {
									dispatchExtension(response.stringExtensionDecrypt());
								}
							}

							ResponseListener listener = findListener(packet);
							if (listener != null) {
								listener.handle(response);
							}
						}

						// Contact and named-entry lists also report connection state: a status
						// code of zero or below marks the session disconnected.
						if (response instanceof ContactList || response instanceof NamedEntryList) {
							if (session.getListener() != null) {
								if (response.getStatusCode() <= 0) {
									session.connected = false;
									session.getListener().onStatus(response.getStatusCode(), "");
								} else {
									session.connected = true;
									session.getListener().onSuccess(session, response);
								}
							}
						}

						status = 1;
						lengthLeft = 6;
					}
					// Clearing buf makes the next pass allocate a buffer of the new lengthLeft,
					// which is six after a body.
					buf = null;

				} else {
					// session no longer running: stop reading
					break;
				}
			} catch (SocketTimeoutException e) {
				errMsg = e.getMessage();
				break;
			} catch (IOException e) {
				errMsg = e.getMessage();
				break;
			} catch (Exception e) {
				e.printStackTrace();
				errMsg = e.getMessage();
				break;
			}
		}

		// Both paths disconnect; only when the session was not closing does the listener get
		// onError with the last error message.
		if (session.isClosing()) {
			session.disconnect();
		} else {
			session.disconnect();
			if (session.getListener() != null) {
				session.getListener().onError(new ErrorEvent(errMsg));
			}
		}
	}

	private ResponseListener findListener(String pattern) {
		if (session.getListeners().size() == 0) {
			return null;
		}

		for (Object object : session.getListeners().keySet()) {
			if (pattern.contains(object.toString())) {
				return (ResponseListener) session.getListeners().get(object.toString());
			}
		}
		return null;

	}

}
