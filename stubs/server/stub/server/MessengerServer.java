// Stand-in for the company's servers, used by the tests: the messenger server (HTTP, HTTPS and the packet protocol); not the real servers.
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the company's messenger server, for tests: it listens on loopback only.
 * <ul>
 * <li>HTTP on port 80 and HTTPS on port 443 of its own loopback address 127.0.0.N (the app builds
 * "http://" + domain and "https://" + domain URLs without a port; ServerAddress.isValidHost takes no
 * port either), the same routes on both: {@code /winapp/<domain>/messenger/server.xml} (what
 * XmppConnector.fetchServerInfo reads: the TCP host and port, zip and SSL off). Other parts add
 * routes with {@link #addRoute}. HTTPS uses a self-signed certificate made at start
 * ({@link #getCertificate()}), which a test trusts.</li>
 * <li>TCP: the app's packet protocol as ClientSession (DataDirSession) speaks it: every packet is a
 * 4-byte little-endian length and that many bytes of UTF-8 XML; a body starting with
 * {@code <ZIP>} is zlib-deflated after the tag. It logs in the users it keeps (a wrong password
 * gets RESULT="0"), logs a stored account in again by user key from the device it last used,
 * answers keep-alives and logouts, and can push packets to a logged-in user.</li>
 * </ul>
 * Start with {@code new MessengerServer().start()} (as root: it binds ports 80 and 443 on the first
 * loopback address 127.0.0.2..250 where both are free, so several test runs can share the machine);
 * the app's login uses {@link #getDomain()} as the server address.
 */
public class MessengerServer {

    /** A user the server knows. */
    public static final class User {
        public final String id;
        /** The user's one password: login checks it, a password change replaces it. */
        public volatile String password;
        public final String userKey;
        public final String name;
        /** The department the user belongs to (for the organisation tree). */
        public volatile String department = "Sales";
        /** When set, LOGIN without this OTP code asks for it (RESULT 3) and a wrong one is refused. */
        public volatile String otp;
        volatile String deviceId;
        volatile String authKey;
        volatile String pushToken;
        /** The user's SIP number and password (LOGIN's MYSIP, MYSIPPASS); empty for none. */
        public volatile String sipNumber = "", sipPassword = "";
        /** The user agreed to location tracking (LOGIN's AGREEITEM GPS). */
        public volatile boolean gpsAgreed;
        /** The user's message alert choice (ENABLEPUSH), answered at login. */
        public volatile boolean pushEnabled = true;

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
    public static final String SUPPORT = "MNEWDATA2|PUREUSERLIST|GETFILES|BOOKMARK|ALERTROOM|PUSHKEYWORD|REPLY|ENABLEPUSH|GROUPSIP3";

    /** A push the server sent through the push service to a user's device (its push token). */
    public static final class Push {
        public final String userKey;
        public final String token;
        public final Map<String, String> data;

        Push(String userKey, String token, Map<String, String> data) {
            this.userKey = userKey;
            this.token = token;
            this.data = data;
        }
    }

    private final Map<String, HttpHandler> routes = new ConcurrentHashMap<String, HttpHandler>();
    private final Map<String, PacketHandler> packetHandlers = new ConcurrentHashMap<String, PacketHandler>();
    private final Map<String, User> usersById = new ConcurrentHashMap<String, User>();
    private final Map<String, User> usersByKey = new ConcurrentHashMap<String, User>();
    private final List<Connection> connections = new CopyOnWriteArrayList<Connection>();
    private final List<String> received = new CopyOnWriteArrayList<String>();
    private final List<String> serverXmlExtras = new CopyOnWriteArrayList<String>();

    /** Device id -> OTP code the server sent for that device's sign-in, until it is used. */
    private final Map<String, String> otpCodes = new ConcurrentHashMap<String, String>();
    /** Device id -> web session number (u_no) a passed OTP sign-in gave that device. */
    private final Map<String, String> webSessions = new ConcurrentHashMap<String, String>();
    /** Password recovery messages sent: "id:name". */
    private final List<String> recoveries = new CopyOnWriteArrayList<String>();
    private final List<Push> pushes = new CopyOnWriteArrayList<Push>();
    private volatile boolean webLogin;
    private volatile String lastOtpCode;

    private HttpServer http;
    private HttpsServer https;
    private InetAddress address;
    private X509Certificate certificate;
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

    /** Adds or replaces the handler of a packet tag (the first element inside the packet's group); returns the one replaced. */
    public PacketHandler addPacketHandler(String tag, PacketHandler handler) {
        return packetHandlers.put(tag, handler);
    }

    public synchronized MessengerServer start() throws IOException {
        for (int n = 2; n <= 250 && https == null; n++) {
            InetAddress a = InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) n});
            try {
                http = HttpServer.create(new InetSocketAddress(a, 80), 0);
                https = HttpsServer.create(new InetSocketAddress(a, 443), 0);
                address = a;
            } catch (IOException e) {
                if (http != null) http.stop(0);
                http = null;
            }
        }
        if (https == null) throw new IOException("no loopback address 127.0.0.2..250 with ports 80 and 443 free");
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(address.getHostAddress())));
        tcp = new ServerSocket(0, 50, address);
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::route);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }));
        }
        addRoute("/winapp/", this::serverXml);
        addRoute("/ngw/sign/auth", this::signAuth);
        addRoute("/ngw/account/recover_password/send", this::recoverPassword);
        addRoute("/winapp/devuser/reply_msg.php", this::replyMessage);
        running = true;
        http.start();
        https.start();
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
        if (https != null) https.stop(0);
    }

    /** Key stores made so far, by address: a client that keeps the first certificate it saw still trusts a later start. */
    private static final Map<String, KeyStore> keyStores = new HashMap<>();

    /** A key pair made by keytool for this address (once a run), in a temporary PKCS12 store. */
    private SSLContext sslContext(String ip) throws IOException {
        try {
            KeyStore ks = keyStores.get(ip);
            if (ks == null) {
                ks = newKeyStore(ip);
                keyStores.put(ip, ks);
            }
            certificate = (X509Certificate) ks.getCertificate("stub");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "changeit".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static KeyStore newKeyStore(String ip) throws Exception {
        File store = File.createTempFile("stub-server", ".p12");
        store.delete();
        store.deleteOnExit();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=" + ip, "-ext", "san=ip:" + ip, "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        store.delete();
        return ks;
    }

    /** The self-signed certificate the HTTPS side shows (for a test's trust store). */
    public X509Certificate getCertificate() {
        return certificate;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getTcpPort() {
        return tcp.getLocalPort();
    }

    /** What the user types as the server address: the loopback address of this stand-in. */
    public String getDomain() {
        return address.getHostAddress();
    }

    /**
     * With web login on (server.xml weblogin 1) the app signs in over HTTPS first, where the
     * server asks for an OTP code, and the messenger login must then carry the web session.
     */
    public void setWebLogin(boolean on) {
        webLogin = on;
    }

    /** The OTP code the server sent last (what the user reads from the message). */
    public String getLastOtpCode() {
        return lastOtpCode;
    }

    /** The password recovery messages the server sent, each "id:name". */
    public List<String> getRecoveries() {
        return recoveries;
    }

    public User getUser(String id) {
        return usersById.get(id);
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

    /** The pushes sent to the user's device since the last call, oldest first. */
    public List<Push> takePushes(String userKey) {
        List<Push> taken = new ArrayList<Push>();
        for (Push p : pushes) {
            if (p.userKey.equals(userKey)) taken.add(p);
        }
        pushes.removeAll(taken);
        return taken;
    }

    /**
     * Sends a packet body to every connection of the user; returns how many got it. A chat
     * message for a user with no connection goes to the user's device as a push instead.
     */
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
        if (n == 0) push(usersByKey.get(userKey), body);
        return n;
    }

    /** A chat message (MSG) as the push payload the app's notification reads. */
    private void push(User user, String body) {
        PacketXml packet = PacketXml.parse(body);
        if (user == null || !user.pushEnabled || user.pushToken == null || user.pushToken.isEmpty() || packet == null || !"MSG".equals(packet.tag)) {
            return;
        }
        User sender = usersByKey.get(packet.attributes.getOrDefault("USERKEY", ""));
        Map<String, String> data = new java.util.LinkedHashMap<String, String>();
        data.put("type", "msg");
        data.put("roomkey", packet.attributes.getOrDefault("ROOMKEY", ""));
        data.put("sender", sender == null ? "" : sender.userKey);
        data.put("msg", (sender == null ? "" : sender.name) + ":" + packet.element.getTextContent());
        data.put("time", String.valueOf(System.currentTimeMillis() / 1000));
        int unread = 1;
        for (Push p : pushes) {
            if (p.userKey.equals(user.userKey)) unread++;
        }
        data.put("count", String.valueOf(unread));
        pushes.add(new Push(user.userKey, user.pushToken, data));
    }

    /**
     * The reply typed into a message notification (ReplyMessageRequest): the user's message goes
     * to the room as if sent over the user's connection (the MSG handler); "1" when taken.
     */
    private void replyMessage(HttpExchange exchange) throws IOException {
        Map<String, String> q = new java.util.HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        User user = usersByKey.get(q.getOrDefault("userkey", ""));
        PacketHandler handler = packetHandlers.get("MSG");
        String text = q.getOrDefault("msg", "");
        if (user == null || handler == null || text.isEmpty() || q.getOrDefault("loginkey", "").isEmpty()) {
            reply(exchange, 200, "text/plain", "0");
            return;
        }
        Connection from = new Connection(null);
        from.user = user;
        String xml = "<XML><CHAT><MSG ROOMKEY=\"" + esc(q.getOrDefault("roomkey", "")) + "\" CLIENTKEY=\"reply"
                + System.nanoTime() + "\" EMOTICON=\"\">" + esc(text) + "</MSG></CHAT></XML>";
        received.add(xml);
        handler.handle(from, "MSG", PacketXml.parse(xml).attributes, xml);
        reply(exchange, 200, "text/plain", "1");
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
                + "<serverinfo ip=\"" + getDomain() + "\" port=\"" + getTcpPort() + "\"/>\n"
                + "<newver>1</newver>\n<zip>0</zip>\n<ssl port=\"" + getTcpPort() + "\">0</ssl>\n"
                + "<chatroom onelimit=\"50\"/>\n<fileconfig maxfilesize=\"209715200\"/>\n"
                + "<savebutton mobile=\"1\"/>\n<transferfilebyweb>1</transferfilebyweb>\n"
                + "<trackgps>0</trackgps>\n<webdisk>1</webdisk>\n<memo>1</memo>\n"
                + "<roomlist division_onetoone=\"0\"/>\n<chatboard>0</chatboard>\n<weblogin>" + (webLogin ? 1 : 0) + "</weblogin>\n"
                + String.join("\n", serverXmlExtras) + "</server>\n";
        reply(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    /**
     * The sign-in of web login (OTPRequest, a form with gw_id and gw_pass RSA-encrypted for the
     * company's key, which the stand-in cannot read): without a code it sends the device a fresh
     * OTP code and asks for it; with the right code it opens a web session for the device.
     */
    private void signAuth(HttpExchange exchange) throws IOException {
        Map<String, String> f = form(exchange);
        String device = f.getOrDefault("device_id", "");
        String code = f.getOrDefault("code", "");
        String json;
        if (code.isEmpty()) {
            String sent = String.format("%06d", new java.util.Random().nextInt(1000000));
            otpCodes.put(device, sent);
            lastOtpCode = sent;
            json = "{\"success\":false,\"code\":\"otp\",\"msg\":\"Enter the OTP code sent to you.\"}";
        } else if (code.equals(otpCodes.get(device))) {
            otpCodes.remove(device);
            String session = String.valueOf(10000 + webSessions.size());
            webSessions.put(device, session);
            json = "{\"success\":true,\"code\":\"ok\",\"cookie\":\"GWSESSION=" + session + "\",\"hmail_key\":\"hk" + session
                    + "\",\"u_no\":\"" + session + "\",\"u_cn\":\"stand-in\",\"lang\":\"en\","
                    + "\"menu\":[{\"name\":\"disk\"},{\"name\":\"postit\"}]}";
        } else {
            json = "{\"success\":false,\"code\":\"fail\",\"msg\":\"The OTP code is wrong.\"}";
        }
        reply(exchange, 200, "application/json; charset=utf-8", json);
    }

    /** Sends a password recovery message to a user found by id and name. */
    private void recoverPassword(HttpExchange exchange) throws IOException {
        Map<String, String> f = form(exchange);
        User user = usersById.get(f.getOrDefault("id", ""));
        String json;
        if (user != null && user.name.equalsIgnoreCase(f.getOrDefault("name", "").trim())) {
            recoveries.add(user.id + ":" + user.name);
            json = "{\"success\":true,\"msg\":\"A new password was sent by SMS.\"}";
        } else {
            json = "{\"success\":false,\"msg\":\"No user with this ID and name.\"}";
        }
        reply(exchange, 200, "application/json; charset=utf-8", json);
    }

    /** The url-encoded form of a request body. */
    public static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> map = new java.util.HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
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
        if (ok && webLogin && !a.getOrDefault("PASS", "").isEmpty()
                && !a.getOrDefault("USERNO", "-").equals(webSessions.get(device))) {
            ok = false; // the first login of a device must come through the web sign-in
        }
        if (!ok) {
            return "<USER><LOGIN RESULT=\"0\"/></USER>";
        }
        user.deviceId = device;
        user.pushToken = a.getOrDefault("PUSHTOKEN", "");
        user.authKey = UUID.randomUUID().toString().replace("-", "");
        c.user = user;
        return "<USER><LOGIN RESULT=\"1\" USERKEY=\"" + esc(user.userKey) + "\" NICKNAME=\"" + esc(user.name)
                + "\" USERNAME=\"" + esc(user.name) + "\" ID=\"" + esc(user.id)
                + "\" LASTMODIFIED_FAVLIST=\"0\" LASTMODIFIED_USERLIST=\"0\" LAST_USERMODTIME=\"0\" SEX=\"1\""
                + " AUTHKEY=\"" + user.authKey + "\" ROOMADMIN=\"0\" MYSIP=\"" + esc(user.sipNumber)
                + "\" MYSIPPASS=\"" + esc(user.sipPassword) + "\" MOBILEPHONE=\"\""
                + " LOCALPHONE=\"\" AUTOLOGINKEY=\"" + user.authKey + "\" MEMO=\"1\" SETPASSWORD=\"0\""
                + " ENABLEPUSH=\"" + (user.pushEnabled ? 1 : 0) + "\" NEWCHATLOG=\"0\" LATEST_ANDROID_VER=\"0\">"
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
            if (socket == null) return; // a reply from a notification has no connection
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
                if (socket != null) socket.close();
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
