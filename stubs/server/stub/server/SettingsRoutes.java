package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What the settings and image screens ask of the server: each user's push keywords (packets
 * PUSHKEYWORDLIST, PUSHKEYWORDADD, PUSHKEYWORDDEL, answered as PushKeywordRequest,
 * KeywordAddPacket and PushKeywordDeletePacket parse them) and the users' photos, which Glide
 * downloads from {@code /eapproval/photo_mobiletalk.php?userkey=..&authkey=..} (PhotoLoader).
 */
public final class SettingsRoutes {

    private static final Map<MessengerServer, SettingsRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<MessengerServer, SettingsRoutes>());

    /** Push keywords by user key: keyword id -> keyword, in the order added. */
    public final Map<String, Map<String, String>> keywords = new ConcurrentHashMap<String, Map<String, String>>();
    /** Photo bytes (PNG or JPEG) by user key. */
    public final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private SettingsRoutes() {
    }

    public static void register(MessengerServer server) {
        SettingsRoutes s = of(server);
        server.addPacketHandler("PUSHKEYWORDLIST", (c, tag, a, xml) -> s.list(c));
        server.addPacketHandler("PUSHKEYWORDADD", (c, tag, a, xml) -> s.add(c, a));
        server.addPacketHandler("PUSHKEYWORDDEL", (c, tag, a, xml) -> s.delete(c, a));
        server.addRoute("/eapproval/photo_mobiletalk.php", s::photo);
    }

    /** The settings data the stand-in keeps for a server (made on first use). */
    public static SettingsRoutes of(MessengerServer server) {
        synchronized (ALL) {
            SettingsRoutes s = ALL.get(server);
            if (s == null) {
                s = new SettingsRoutes();
                ALL.put(server, s);
            }
            return s;
        }
    }

    private Map<String, String> keywordsOf(MessengerServer.Connection c) {
        return keywords.computeIfAbsent(c.getUser().userKey, k -> Collections.synchronizedMap(new LinkedHashMap<String, String>()));
    }

    private String list(MessengerServer.Connection c) {
        if (c.getUser() == null) return "<USER><PUSHKEYWORDLIST RESULT=\"0\"/></USER>";
        StringBuilder sb = new StringBuilder("<USER><PUSHKEYWORDLIST RESULT=\"1\">");
        Map<String, String> mine = keywordsOf(c);
        synchronized (mine) {
            for (Map.Entry<String, String> e : mine.entrySet()) {
                sb.append("<PUSHKEYWORDITEM ID=\"").append(MessengerServer.esc(e.getKey())).append("\">")
                        .append(MessengerServer.esc(e.getValue())).append("</PUSHKEYWORDITEM>");
            }
        }
        return sb.append("</PUSHKEYWORDLIST></USER>").toString();
    }

    private String add(MessengerServer.Connection c, Map<String, String> a) {
        String keyword = a.getOrDefault("KEYWORD", "").trim();
        String clientKey = a.getOrDefault("CLIENTKEY", "");
        String result = "0", id = "";
        if (c.getUser() != null && !keyword.isEmpty() && !keywordsOf(c).containsValue(keyword)) {
            id = "K" + nextId.getAndIncrement();
            keywordsOf(c).put(id, keyword);
            result = "1";
        }
        return "<USER><PUSHKEYWORDADD RESULT=\"" + result + "\" CLIENTKEY=\"" + MessengerServer.esc(clientKey)
                + "\" KEYWORD=\"" + MessengerServer.esc(keyword) + "\" ID=\"" + id + "\"/></USER>";
    }

    private String delete(MessengerServer.Connection c, Map<String, String> a) {
        String id = a.getOrDefault("ID", "");
        boolean ok = c.getUser() != null && keywordsOf(c).remove(id) != null;
        return "<USER><PUSHKEYWORDDEL RESULT=\"" + (ok ? 1 : 0) + "\" ID=\"" + MessengerServer.esc(id) + "\"/></USER>";
    }

    private void photo(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        byte[] data = photos.get(q.getOrDefault("userkey", ""));
        if (data == null) {
            MessengerServer.reply(ex, 404, "text/plain", "no photo");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", data.length > 1 && data[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
