package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

/**
 * Stand-in for the company's messenger server, for tests: it listens on loopback only.
 * <ul>
 * <li>HTTP: serves {@code /winapp/<domain>/messenger/server.xml} (what XmppConnector.fetchServerInfo
 * reads: the TCP host and port, zip and SSL off). Other parts add routes with {@link #addRoute}.</li>
 * <li>TCP: the app's packet protocol as ClientSession (DataDirSession) speaks it: every packet is a
 * 4-byte little-endian length and that many bytes of UTF-8 XML; a body starting with
 * {@code <ZIP>} is zlib-deflated after the tag. It logs in the users it keeps (a wrong password
 * gets RESULT="0"), logs a stored account in again by user key from the device it last used,
 * answers keep-alives and logouts, and can push packets to a logged-in user.</li>
 * </ul>
 * Start with {@code new MessengerServer().start()}; the app's login uses {@link #getDomain()} as
 * the server address.
 */
public class MessengerServer {

    /** A user the server knows. */
    public static final class User {
        public final String id;
        public final String password;
        public final String userKey;
        public final String name;
        volatile String deviceId;
        volatile String authKey;
        /** The user's SIP number and password (LOGIN's MYSIP, MYSIPPASS); empty for none. */
        public volatile String sipNumber = "", sipPassword = "";
        /** The user agreed to location tracking (LOGIN's AGREEITEM GPS). */
        public volatile boolean gpsAgreed;

        User(String id, String password, String userKey, String name) {
            this.id = id;
            this.password = password;
            this.userKey = userKey;
            this.name = name;
        }
    }

    /** Handles one packet of a given tag; returns the reply body, or null for no reply. */
    public interface PacketHandler {
        String handle(Connection connection, String tag, Map<String, String> attributes, String xml) throws IOException;
    }

    /** The APIs the stand-in says it supports, as the LOGIN answer's SUPPORT list. */
    public static final String SUPPORT = "MNEWDATA2|PUREUSERLIST|PUSHKEYWORD";

    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();
    private final Map<String, PacketHandler> packetHandlers = new ConcurrentHashMap<String, PacketHandler>();
    private final Map<String, User> usersById = new ConcurrentHashMap<String, User>();
    private final Map<String, User> usersByKey = new ConcurrentHashMap<String, User>();
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final List<String> serverXmlExtras = new CopyOnWriteArrayList<String>();

    private HttpServer http;
    private ServerSocket tcp;
    private Thread acceptThread;
    private volatile boolean running;

    public MessengerServer() {
        packetHandlers.put("LOGIN", this::login);
        packetHandlers.put("LOGOUT", (c, tag, a, xml) -> {
            c.close();
            return null;
        });
        packetHandlers.put("LIVE", (c, tag, a, xml) -> "<ALARM><LIVE RESULT=\"1\" STATUS=\"\"/></ALARM>");
    }

    public User addUser(String id, String password, String userKey, String name) {
        User user = new User(id, password, userKey, name);
        usersById.put(id, user);
        usersByKey.put(userKey, user);
        return user;
    }

    /** Every user the server knows. */
    public java.util.Collection<User> getUsers() {
        return usersByKey.values();
    }

    /** Adds an HTTP route: every request whose path starts with prefix goes to handler. */
    public void addRoute(String prefix, HttpHandler handler) {
        routes.put(prefix, handler);
    }

    /** Adds an element to server.xml (a part's server settings, e.g. the VoIP server). */
    public void addServerXml(String element) {
        serverXmlExtras.add(element);
    }

    /** Adds or replaces the handler of a packet tag (the first element inside the packet's group). */
    public void addPacketHandler(String tag, PacketHandler handler) {
        packetHandlers.put(tag, handler);
    }

    public synchronized MessengerServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        tcp = new ServerSocket(0, 50, loopback);
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::route);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        addRoute("/winapp/", this::serverXml);
        running = true;
        http.start();
        acceptThread = new Thread(this::acceptLoop, "stub-messenger-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
        return this;
    }

    public synchronized void stop() {
        running = false;
        for (Connection c : connections) {
            c.close();
        }
        try {
            if (tcp != null) tcp.close();
        } catch (IOException e) {
            // closed
        }
        if (http != null) http.stop(0);
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    /** What the user types as the server address: host and HTTP port of this stand-in. */
    public String getDomain() {
        return "127.0.0.1:" + getHttpPort();
    }

    /** Every packet body received, in order, for tests to inspect. */
    public List<String> getReceived() {
        return received;
    }

    public boolean isLoggedIn(String userKey) {
        for (Connection c : connections) {
            if (c.user != null && c.user.userKey.equals(userKey)) return true;
        }
        return false;
    }

    /** Sends a packet body to every connection of the user; returns how many got it. */
    public int sendTo(String userKey, String body) {
        int n = 0;
        for (Connection c : connections) {
            if (c.user != null && c.user.userKey.equals(userKey)) {
                try {
                    c.send(body);
                    n++;
                } catch (IOException e) {
                    c.close();
                }
            }
        }
        return n;
    }

    // ---- HTTP ----

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String best = null;
        for (String prefix : routes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        if (best == null) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        routes.get(best).handle(exchange);
    }

    private void serverXml(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().endsWith("/messenger/server.xml")) {
            reply(exchange, 404, "text/plain", "not found");
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<server>\n"
                + "<title>Stand-in messenger</title>\n"
                + "<serverinfo ip=\"127.0.0.1\" port=\"" + getTcpPort() + "\"/>\n"
                + "<newver>1</newver>\n<zip>0</zip>\n<ssl port=\"" + getTcpPort() + "\">0</ssl>\n"
                + "<chatroom onelimit=\"50\"/>\n<fileconfig maxfilesize=\"209715200\"/>\n"
                + "<savebutton mobile=\"1\"/>\n<transferfilebyweb>0</transferfilebyweb>\n"
                + "<trackgps>0</trackgps>\n<webdisk>1</webdisk>\n<memo>1</memo>\n"
                + "<roomlist division_onetoone=\"0\"/>\n<chatboard>0</chatboard>\n<weblogin>0</weblogin>\n"
                + String.join("\n", serverXmlExtras) + "</server>\n";
        reply(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    public static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- TCP ----

    private void acceptLoop() {
        while (running) {
            try {
                Socket socket = tcp.accept();
                Connection c = new Connection(socket);
                connections.add(c);
                Thread t = new Thread(c::readLoop, "stub-messenger-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) continue;
                return;
            }
        }
    }

    private String login(Connection c, String tag, Map<String, String> a, String xml) {
        String id = a.getOrDefault("ID", "");
        String pass = a.getOrDefault("PASS", "");
        String device = a.getOrDefault("DEVICEID", "");
        User user = usersById.get(id);
        boolean ok = user != null && user.password.equals(pass);
        if (!ok && pass.isEmpty()) {
            // a stored account logs in again by user key, from the device it last logged in from
            User byKey = usersByKey.get(id);
            if (byKey != null && byKey.deviceId != null && byKey.deviceId.equals(device)) {
                user = byKey;
                ok = true;
            }
        }
        if (!ok) {
            return "<USER><LOGIN RESULT=\"0\"/></USER>";
        }
        user.deviceId = device;
        user.authKey = UUID.randomUUID().toString().replace("-", "");
        c.user = user;
        return "<USER><LOGIN RESULT=\"1\" USERKEY=\"" + esc(user.userKey) + "\" NICKNAME=\"" + esc(user.name)
                + "\" USERNAME=\"" + esc(user.name) + "\" ID=\"" + esc(user.id)
                + "\" LASTMODIFIED_FAVLIST=\"0\" LASTMODIFIED_USERLIST=\"0\" LAST_USERMODTIME=\"0\" SEX=\"1\""
                + " AUTHKEY=\"" + user.authKey + "\" ROOMADMIN=\"0\" MYSIP=\"" + esc(user.sipNumber)
                + "\" MYSIPPASS=\"" + esc(user.sipPassword) + "\" MOBILEPHONE=\"\""
                + " LOCALPHONE=\"\" AUTOLOGINKEY=\"" + user.authKey + "\" MEMO=\"1\" SETPASSWORD=\"0\""
                + " ENABLEPUSH=\"1\" NEWCHATLOG=\"0\" LATEST_ANDROID_VER=\"0\">"
                + "<SUPPORT>" + SUPPORT + "</SUPPORT>"
                + (user.gpsAgreed ? "<AGREEITEM><ITEM ENABLE=\"1\">GPS</ITEM></AGREEITEM>" : "") + "<MENU WEBDISK=\"1\" POSTIT=\"1\"/>"
                + "<PRIVILEDGE ROOMCREATE=\"1\" ROOMINVITE=\"1\" ROOMOUT=\"1\"/></LOGIN></USER>";
    }

    static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** One client connection. */
    public final class Connection {
        private final Socket socket;
        private final Object writeLock = new Object();
        volatile User user;

        Connection(Socket socket) {
            this.socket = socket;
        }

        public User getUser() {
            return user;
        }

        /** Sends one packet: the body wrapped as the app's XML document. */
        public void send(String body) throws IOException {
            String xml = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><XML>" + body + "</XML>";
            byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
            synchronized (writeLock) {
                OutputStream out = socket.getOutputStream();
                out.write(new byte[]{(byte) bytes.length, (byte) (bytes.length >> 8),
                        (byte) (bytes.length >> 16), (byte) (bytes.length >>> 24)});
                out.write(bytes);
                out.flush();
            }
        }

        void close() {
            connections.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }

        void readLoop() {
            try {
                InputStream in = socket.getInputStream();
                while (running) {
                    byte[] head = readFully(in, 4);
                    if (head == null) break;
                    int length = (head[0] & 255) | (head[1] & 255) << 8 | (head[2] & 255) << 16 | (head[3] & 255) << 24;
                    byte[] body = readFully(in, length);
                    if (body == null) break;
                    String text = decode(body);
                    received.add(text);
                    String replyBody = dispatch(this, text);
                    if (replyBody != null) send(replyBody);
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                close();
            }
        }
    }

    private String dispatch(Connection c, String xml) throws IOException {
        PacketXml packet = PacketXml.parse(xml);
        if (packet == null) return null;
        PacketHandler handler = packetHandlers.get(packet.tag);
        if (handler == null) return null;
        return handler.handle(c, packet.tag, packet.attributes, xml);
    }

    private static String decode(byte[] body) throws IOException {
        if (body.length >= 5 && new String(body, 0, 5, StandardCharsets.US_ASCII).equalsIgnoreCase("<ZIP>")) {
            InflaterInputStream in = new InflaterInputStream(new java.io.ByteArrayInputStream(body, 5, body.length - 5));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] buf = new byte[length];
        int pos = 0;
        while (pos < length) {
            int n = in.read(buf, pos, length - pos);
            if (n < 0) return null;
            pos += n;
        }
        return buf;
    }

    /** Runs the stand-in alone: prints its ports and keeps one user, alice/secret. */
    public static void main(String[] args) throws Exception {
        MessengerServer server = new MessengerServer().start();
        server.addUser("alice", "secret", "U1001", "Alice");
        System.out.println("domain " + server.getDomain() + " tcp " + server.getTcpPort());
        Thread.currentThread().join();
    }
}
