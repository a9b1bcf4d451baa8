// Stand-in for the company's servers, used by the tests: the settings and image screens' requests; not the real servers.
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

/**
 * What the settings and image screens ask of the server beyond the packets ProtocolRoutes answers
 * (push keywords among them): the users' photos, which Glide downloads from
 * {@code /eapproval/photo_mobiletalk.php?userkey=..&width=..&height=..&authkey=..} (PhotoLoader).
 * Each photo has a time, which the contact list reports as PHOTOTIME (0: no photo).
 */
public final class SettingsRoutes {

    private static final Map<MessengerServer, SettingsRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<MessengerServer, SettingsRoutes>());

    /** Photo bytes (PNG or JPEG) by user key. */
    private final Map<String, byte[]> photos = new ConcurrentHashMap<String, byte[]>();
    private final Map<String, Long> photoTimes = new ConcurrentHashMap<String, Long>();

    private SettingsRoutes() {
    }

    public static void register(MessengerServer server) {
        server.addRoute("/eapproval/photo_mobiletalk.php", of(server)::photo);
        server.addPacketHandler("ENABLEPUSH", SettingsRoutes::enablePush);
    }

    /** USER/ENABLEPUSH (PushEnablePacket): the user's message alert choice, kept (the login answers it too) and answered. */
    private static String enablePush(MessengerServer.Connection c, String tag, Map<String, String> a, String xml) {
        MessengerServer.User user = c.getUser();
        if (user != null) user.pushEnabled = !"0".equals(a.get("ENABLE"));
        return "<USER><ENABLEPUSH RESULT=\"" + (user != null ? 1 : 0) + "\" ENABLE=\"" + (user != null && user.pushEnabled ? 1 : 0) + "\"/></USER>";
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

    /** Sets a user's photo (a new photo time makes the app load it again). */
    public void setPhoto(String userKey, byte[] image) {
        photos.put(userKey, image);
        photoTimes.put(userKey, System.currentTimeMillis());
    }

    /** The time of the user's photo, 0 without one. */
    public long photoTime(String userKey) {
        return photoTimes.getOrDefault(userKey, 0L);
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
