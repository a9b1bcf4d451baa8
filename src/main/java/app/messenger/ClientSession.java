/*
 * Owns one socket to the server. start() connects, registers the login parsers and creates the
 * sender and the reader; after that, send() queues XML messages and sendBytes writes raw data
 * directly. The parser and listener maps are filled before the reader runs, and the reader
 * searches them in insertion order. running, closing, connected and loggedIn are volatile flags
 * shared with the sender and reader threads. close() clears them first and then stops both workers
 * and the socket; subclasses extend the hooks onReady, openStream, openAndResume and onCleanup.
 */
package app.messenger;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * One TCP connection to the messenger server (or to its file service). start() connects to the
 * host and port of the TransferContext (over SSL when it says so), then runs a sender thread that
 * writes queued packets and a reader thread that reads the server's packets. Each packet read is
 * handed to the parser registered for the first tag it contains, and the parsed item to the
 * listener registered for that tag (addPacketHandler). Subclasses choose the wire format by their
 * sender and reader (createSender, createDecoder or createHandler), the login packets and the
 * parsers of the login reply (registerCommands).
 */
public class ClientSession {
    private static final String TAG = "ClientSession";
    /**
     * Milliseconds allowed for the TCP connect only.
     */
    private static final int CONNECT_TIMEOUT = 15000;

    protected final TransferContext sessionState;
    /**
     * The same context under the names the senders, readers and transfers of the different
     * protocol versions use for it.
     */
    protected final TransferContext session, config, security, codec, protocol, taskQueue, TaskQueue;

    /** Set by the reader from the login reply. */
    public volatile boolean connected;
    public volatile boolean loggedIn;

    // The readers take the first tag, in the order registered, that a packet contains: each tag is
    // registered before its own prefix ("<SIPRESULT", "<SIPRES", "<SIP") and a history page's
    // "<GETTALK" before the tags of the records it holds ("<ROOMOUT", "<SIP" of SIPSEND).
    private final Map<String, ResponseParser> parsers = Collections.synchronizedMap(new LinkedHashMap<String, ResponseParser>());
    /**
     * Listeners are keyed by the same tags as the parsers; both maps are synchronized wrappers, so
     * a thread iterating one must hold its lock.
     */
    private final Map<String, ResponseListener> listeners = Collections.synchronizedMap(new LinkedHashMap<String, ResponseListener>());
    /**
     * Serializes sendBytes so that raw writes from different threads never interleave on the
     * stream.
     */
    private final Object writeLock = new Object();

    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private PrintWriter writer;
    private BaseMessageSender sender;
    private AbstractTask reader;
    private SessionCallback listener;
    /**
     * running is set once the streams exist and is cleared first in close(); send() and sendBytes
     * refuse to work without it.
     */
    private volatile boolean running;
    private volatile boolean closing;

    public ClientSession(TransferContext context) {
        sessionState = context;
        session = context;
        config = context;
        security = context;
        codec = context;
        protocol = context;
        taskQueue = context;
        TaskQueue = context;
    }

    /**
     * Connects and starts the sender and the reader; a transfer session then opens its file.
     */
    public void start() throws TransferException {
        // Cleared so that a session started again after close() no longer reports itself as
        // closing.
        closing = false;
        String host = sessionState.getConnectHost();
        int port = sessionState.getConnectPort();
        try {
            Socket s;
            if (sessionState.hasSsl()) {
                // An unconnected socket from the default SSL factory, so the same timed connect
                // below serves both cases.
                s = SSLSocketFactory.getDefault().createSocket();
            } else {
                s = new Socket();
            }
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            if (s instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) s;
                // SSLSocket does not check the host name itself, so after the handshake the
                // default HTTPS hostname verifier compares the certificate with host; a mismatch
                // closes the socket and throws, and the catch turns that into a TransferException.
                ssl.startHandshake();
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                    s.close();
                    throw new SSLPeerUnverifiedException("Certificate does not match " + host);
                }
            }
            // Keep-alive probes, and no Nagle delay, so small packets go out at once.
            s.setKeepAlive(true);
            s.setTcpNoDelay(true);
            socket = s;
            input = s.getInputStream();
            output = s.getOutputStream();
            writer = new PrintWriter(new OutputStreamWriter(output, "UTF-8"));
            // running must be true before the sender and reader exist, because send() checks it;
            // parsers are registered before the reader starts, so the first reply already finds
            // one.
            running = true;
            registerCommands();
            sender = createSender(this);
            AbstractTask handler = createHandler(this);
            // A non-null createHandler result takes the place of the default reader.
            reader = handler != null ? handler : createDecoder(this);
        } catch (Exception e) {
            // Any failure, including an SSL or host name mismatch, closes whatever was opened and
            // is rethrown with the host and port.
            Log.w(TAG, "connect to " + host + ":" + port + " failed: " + e.getMessage());
            close();
            throw new TransferException("Cannot connect to " + host + ":" + port, e);
        }
        // The hooks run only after a successful connect, in this order, and outside the try, so
        // what they throw is not turned into a TransferException.
        onReady();
        openStream();
        openAndResume();
    }

    /**
     * The sender of the newer protocol: length-prefixed XML through the codec chain.
     */
    protected BaseMessageSender createSender(ClientSession session) throws IOException {
        return new MessageSender2(session);
    }

    /**
     * The reader of the newer protocol: length-prefixed packets, optionally zipped.
     */
    protected AbstractTask createDecoder(ClientSession session) {
        return new DownloadWorker(session);
    }

    /**
     * A transfer session's own reader; null means createDecoder is used.
     */
    protected AbstractTask createHandler(ClientSession session) {
        return null;
    }

    /**
     * Registers the parsers of the login replies.
     */
    protected void registerCommands() {
        // Tag of the login reply; relogin replaces the parser under this same key.
        registerParser("<LOGIN", new LoginMessage.ResponseParser());
    }

    /** Runs after connecting, before a transfer opens its file. */
    protected void onReady() {
    }

    /** A transfer session opens its file and sends its first frame here. */
    protected void openStream() {
    }

    protected void openAndResume() {
    }

    /** Runs when the session closes. */
    protected void onCleanup() {
    }

    public void registerParser(String tag, ResponseParser parser) {
        // A LinkedHashMap keeps a key's first position when it is put again, so a tag already
        // present keeps its place in the search order and only gets the new parser.
        parsers.put(tag, parser);
    }

    /**
     * Writes to the same map as registerParser; the overload taking a ResponseListener fills the
     * listener map instead.
     */
    public void addPacketHandler(String tag, ResponseParser parser) {
        parsers.put(tag, parser);
    }

    public void addPacketHandler(String tag, ResponseListener handler) {
        listeners.put(tag, handler);
    }

    public Map getParsers() {
        // Returns the live synchronized map, not a copy; getParserMap returns the same object.
        return parsers;
    }

    public Map getParserMap() {
        return parsers;
    }

    public Map getListeners() {
        return listeners;
    }

    public Map getListenerMap() {
        return listeners;
    }

    /**
     * First login with name and password on the session's domain.
     */
    public void login(String userName, String password, String pushToken, long lastUpdate, String deviceId,
                      String userNo, String userCn) throws AppException3 {
        // Goes through the sender's queue and throws AppException3 when the session is not
        // running; the zip flag comes from the context.
        send(new LoginMessage(userName, password, sessionState.getClientId(), pushToken, deviceId, lastUpdate,
                sessionState.hasZip(), userNo, userCn));
    }

    /**
     * Login of a stored account by its user key.
     */
    public void login(String userKey, String pushToken, String deviceId) throws AppException3 {
        // Delegates to relogin.
        relogin(userKey, pushToken, deviceId);
    }

    /**
     * The newer protocol logs a stored account in with its user key and no password; the server
     * accepts it from the device that account last logged in from.
     */
    public void relogin(String userKey, String pushToken, String deviceId) throws AppException3 {
        // Swaps the LOGIN parser before sending, so the answer is read by ReloginAnswerParser;
        // that parser stays registered for later LOGIN replies of this session. The message
        // carries an empty password, a zero last-update time and no user number or name.
        registerParser("<LOGIN", new ReloginAnswerParser());
        send(new LoginMessage(userKey, "", sessionState.getClientId(), pushToken, deviceId, 0L,
                sessionState.hasZip(), null, null));
    }

    /**
     * The LOGIN answer to a re-login, as the ChatRoomInfo the service's re-login branch reads:
     * the same values its first-login branch takes from the answer (auth key, push flag, memo
     * count, login time and id, nickname); a refusal stays the MessageItem it was.
     */
    static class ReloginAnswerParser implements ResponseParser<BaseItem> {
        /**
         * Does the actual XML or file parsing; this class only converts a successful result.
         */
        private final LoginMessage.ResponseParser login = new LoginMessage.ResponseParser();

        public BaseItem parse(String xml) {
            return toRoomInfo(login.parse(xml));
        }

        public BaseItem parse(java.io.File file) throws IOException {
            return toRoomInfo(login.parse(file));
        }

        private static BaseItem toRoomInfo(MessageItem mi) {
            // Null, or a status of zero or below, is passed on unchanged. For example, status 1
            // yields a ChatRoomInfo with status 1, the auth key as its name, the kind as its
            // position and the priority as its unread count.
            if (mi == null || mi.getStatusCode() <= 0) return mi;
            ChatRoomInfo rl = new ChatRoomInfo();
            rl.setStatusCode(mi.getStatusCode());
            rl.setName(mi.getAuthKey());
            rl.setPosition(mi.getKind());
            rl.setUnreadCount(mi.getPriority());
            rl.setLoginTime(mi.getCreatedAt());
            rl.setLoginId(mi.getLoginId());
            rl.setTitle(mi.getNickName());
            // An empty vector rather than null, so readers can iterate the member list of this
            // answer.
            rl.setItems(new java.util.Vector<ContactList.Item>());
            return rl;
        }
    }

    public void ping() {
        try {
            // AlarmStatusRequest serves as the keep-alive; when the session is down, the failure
            // is only logged.
            send(new AlarmStatusRequest());
        } catch (AppException3 e) {
            Log.w(TAG, "keep-alive not sent: not connected");
        }
    }

    /**
     * Says goodbye to the server, closes the session and reports the disconnect.
     */
    public void logout() {
        SessionCallback callback = listener;
        // LOGOUT is attempted only on a session that is live and not already closing.
        if (isActive()) {
            try {
                send(new LogoutMessage());
                // send() only queues the message; the pause gives the sender thread time to write
                // LOGOUT before close() stops it.
                Thread.sleep(200);
            } catch (Exception e) {
                // closing anyway
            }
        }
        // Closing and the disconnect report happen whether or not LOGOUT went out.
        close();
        if (callback != null) {
            callback.onDisconnected();
        }
    }

    public void send(XmlMessage message) throws AppException3 {
        // Read once into a local, because close() may null the field on another thread between the
        // check and the call.
        BaseMessageSender s = sender;
        if (!running || s == null) {
            throw new AppException3();
        }
        s.enqueue(message);
    }

    public void send(byte[] data) throws AppException3 {
        // Sends the whole array; a null array throws NullPointerException before the running
        // check.
        sendBytes(data, 0, data.length);
    }

    public void sendRange(byte[] data, int offset, int length) throws AppException3 {
        sendBytes(data, offset, length);
    }

    public void sendBytes(byte[] data) throws AppException3 {
        sendBytes(data, 0, data.length);
    }

    public void sendBytes(byte[] data, int offset, int length) throws AppException3 {
        // Bypasses the sender's queue and writes on the caller's thread; a stopped session and an
        // IOException both surface as AppException3.
        OutputStream out = output;
        if (!running || out == null) {
            throw new AppException3();
        }
        try {
            synchronized (writeLock) {
                out.write(data, offset, length);
                out.flush();
            }
        } catch (IOException e) {
            throw new AppException3();
        }
    }

    public void cancelByUser() {
        close();
    }

    /**
     * Stops the sender and reader and closes the socket. Safe to call more than once and from
     * the reader's own thread.
     */
    public void close() {
        // Flags are cleared first, so workers that fail because of the closing below see
        // isClosing() true, and the public checks report the session as down.
        closing = true;
        running = false;
        connected = false;
        loggedIn = false;
        BaseMessageSender s = sender;
        // The field is cleared before stop(), so a second close() finds null and skips it; errors
        // from stop() are ignored.
        sender = null;
        if (s != null) {
            try {
                s.stop();
            } catch (Exception e) {
                // already stopped
            }
        }
        AbstractTask r = reader;
        reader = null;
        if (r != null) {
            try {
                r.stop();
            } catch (Exception e) {
                // already stopped
            }
        }
        // Closing the socket also ends a read blocked on its input stream, which lets the reader
        // thread finish.
        closeStreams();
        // onCleanup runs on every close(), including repeated calls and the one after a failed
        // start().
        onCleanup();
    }

    public void disconnect() {
        close();
    }

    public void terminate() {
        close();
    }

    /**
     * Synchronized, so concurrent close() calls close the socket once before clearing it; input,
     * output and writer keep their old references.
     */
    protected synchronized void closeStreams() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closed
        }
        socket = null;
    }

    public boolean isConnected() {
        Socket s = socket;
        // False once close() has cleared running or the socket, or when the socket itself reports
        // being closed.
        return running && s != null && s.isConnected() && !s.isClosed();
    }

    public boolean isAlive() {
        return isConnected();
    }

    public boolean isRunning() {
        return isConnected();
    }

    public boolean isActive() {
        // Also false while close() is under way, even before the socket is closed.
        return isConnected() && !closing;
    }

    public boolean isLoggedIn() {
        // Either flag counts, so the session reads as logged in once connected alone is set.
        return loggedIn || connected;
    }

    /** True once close() has begun: a reader or sender ending then is no error. */
    public boolean isClosing() {
        return closing;
    }

    public boolean isClosed() {
        return closing;
    }

    public boolean isStopped() {
        return closing;
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public TransferContext getContext() {
        return sessionState;
    }

    public void setListener(SessionCallback listener) {
        // setListener and setCallback store the same field, and all the getters below read it.
        this.listener = listener;
    }

    public void setCallback(SessionCallback callback) {
        this.listener = callback;
    }

    public SessionCallback getListener() {
        return listener;
    }

    public SessionCallback getCallback() {
        return listener;
    }

    public SessionCallback getSessionCallback() {
        return listener;
    }
}
