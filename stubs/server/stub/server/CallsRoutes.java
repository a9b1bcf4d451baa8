// Stand-in for the company's servers, used by the tests: call signalling and location services; not the real servers.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.OnIncomingCallParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the company's call signalling and location services, for tests: not the real
 * servers.
 * <ul>
 * <li>server.xml names the VoIP server ({@code <sip>1</sip>}: SIP on, no address of its own, so
 * the app uses the messenger server's host, this machine).</li>
 * <li>Call requests ({@code <ALARM><SIP FROM_USERKEY TO_USERKEY VIDEO>}) get a call record with a
 * new SIP key: the caller gets it in SIPRES, the callee (when logged in) the call in SIP. The
 * callee's answer (SIPRESULT) and a hang-up of either side (SIPHANGUP, SIPCLOSE) go to the other
 * side; the call is kept as a record in the history of the room its two users share. A party
 * that is not logged in to the app is played by the test: {@link #call},
 * {@link #answer}, {@link #hangUp}.</li>
 * <li>Group calls ({@code <ALARM><CREATEGROUPSIP USERKEY ROOMKEY VIDEO>}) ring the room's other
 * members with the caller's answer, which names a conference number; the VoIP server answers calls
 * to it through the SIP stand-in (a pjsua2 account of this process).</li>
 * <li>Location uploads ({@code /ngw/fireman/write/new/}, form fields data and login_key) are kept
 * per room and user; the answer gives the upload interval. While {@link #uploadsDown} is set
 * the service is unavailable.</li>
 * </ul>
 * Register with {@code CallsRoutes.register(server)}; {@link #of} gives a server's instance.
 */
public final class CallsRoutes {

    /** A call the server signalled. */
    public static final class Call {
        public final String sipKey, from, to, roomKey;
        public final boolean video;
        /** The callee's answer (1 accepted, other codes refused), -1 while none came. */
        public volatile int result = -1;
        /** Who hung up, null while nobody did. */
        public volatile String hungUpBy;

        Call(String sipKey, String from, String to, String roomKey, boolean video) {
            this.sipKey = sipKey;
            this.from = from;
            this.to = to;
            this.roomKey = roomKey;
            this.video = video;
        }

        String other(String userKey) {
            return from.equals(userKey) ? to : from;
        }
    }

    /** One uploaded position. */
    public static final class Position {
        public final String roomKey, userKey, loginKey;
        public final double lat, lng;
        public final long time;
        public final float accuracy;

        Position(String roomKey, String userKey, String loginKey, double lat, double lng, long time, float accuracy) {
            this.roomKey = roomKey;
            this.userKey = userKey;
            this.loginKey = loginKey;
            this.lat = lat;
            this.lng = lng;
            this.time = time;
            this.accuracy = accuracy;
        }
    }

    private static final Map<MessengerServer, CallsRoutes> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    private final MessengerServer server;
    private final AtomicInteger nextKey = new AtomicInteger(1);
    private final List<Call> calls = new CopyOnWriteArrayList<>();
    private final List<Position> positions = new CopyOnWriteArrayList<>();
    /** Minutes between uploads that the location answer gives. */
    public volatile int uploadIntervalMinutes = 1;
    /** While set, the location service is down: uploads get HTTP 503. */
    public volatile boolean uploadsDown;

    private CallsRoutes(MessengerServer server) {
        this.server = server;
    }

    public static void register(MessengerServer server) {
        CallsRoutes routes = new CallsRoutes(server);
        INSTANCES.put(server, routes);
        server.addServerXml("<sip port=\"5060\" video=\"0\" groupcall=\"1\">1</sip>");
        server.addPacketHandler("SIP", (c, tag, a, xml) -> {
            Call call = routes.newCall(c.getUser() != null ? c.getUser().userKey : a.getOrDefault("FROM_USERKEY", ""), a.getOrDefault("TO_USERKEY", ""), "1".equals(a.get("VIDEO")));
            return routes.packet("SIPRES", call, null);
        });
        server.addPacketHandler("CREATEGROUPSIP", (c, tag, a, xml) -> routes.groupCall(c.getUser() != null ? c.getUser().userKey
                : a.getOrDefault("USERKEY", ""), a.getOrDefault("ROOMKEY", ""), "1".equals(a.get("VIDEO"))));
        server.addPacketHandler("SIPRESULT", (c, tag, a, xml) -> {
            Call call = routes.find(a.get("SIPKEY"));
            if (call != null) {
                routes.answer(call.sipKey, parseInt(a.get("RESULT")));
            }
            return null;
        });
        server.addPacketHandler("SIPHANGUP", (c, tag, a, xml) -> {
            routes.hangUp(a.get("SIPKEY"), a.getOrDefault("FROM_USERKEY", ""));
            return null;
        });
        server.addPacketHandler("SIPCLOSE", (c, tag, a, xml) -> {
            routes.hangUp(a.get("SIPKEY"), a.getOrDefault("FROM_USERKEY", ""));
            return null;
        });
        server.addRoute("/ngw/fireman/write/new/", routes::writeLocations);
    }

    public static CallsRoutes of(MessengerServer server) {
        return INSTANCES.get(server);
    }

    public List<Call> getCalls() {
        return calls;
    }

    public Call find(String sipKey) {
        for (Call call : calls) {
            if (call.sipKey.equals(sipKey)) return call;
        }
        return null;
    }

    public List<Position> getPositions() {
        return positions;
    }

    /** A call placed by a user (the caller's device sends the request): returns its SIP key. */
    public String call(String fromUserKey, String toUserKey, boolean video) {
        return newCall(fromUserKey, toUserKey, video).sipKey;
    }

    /** The callee's answer: 1 accepted, 2 refused, 0 not answered; it goes to the caller. */
    public void answer(String sipKey, int result) {
        Call call = find(sipKey);
        if (call == null) return;
        call.result = result;
        server.sendTo(call.from, packet("SIPRESULT", call, "RESULT=\"" + result + "\""));
    }

    /** One side hangs up: the other side gets SIPHANGUP from it. */
    public void hangUp(String sipKey, String byUserKey) {
        Call call = find(sipKey);
        if (call == null || call.hungUpBy != null) return;
        call.hungUpBy = byUserKey;
        String to = call.other(byUserKey);
        server.sendTo(to, "<ALARM><SIPHANGUP FROM_USERKEY=\"" + MessengerServer.esc(byUserKey) + "\" ROOMKEY=\""
                + MessengerServer.esc(call.roomKey) + "\" TO_USERKEY=\"" + MessengerServer.esc(to) + "\" SIPKEY=\""
                + MessengerServer.esc(call.sipKey) + "\"></SIPHANGUP></ALARM>");
    }

    private Call newCall(String from, String to, boolean video) {
        Call call = new Call("SIP" + nextKey.getAndIncrement(), from, to, "", video);
        calls.add(call);
        ProtocolRoutes.of(server).recordCall(call);
        server.sendTo(to, packet("SIP", call, "NUMBER=\"\" TIMESTAMP=\"" + System.currentTimeMillis() + "\""));
        return call;
    }

    /**
     * A group call placed in a room (CREATEGROUPSIP): its group number is the room's key (both
     * sides keep it as the call's room) and it gets a conference number, which the VoIP server
     * answers, for its members to dial; every other member of the room is rung with the answer the
     * caller gets, and gets a call record; the call is kept in the room's history. RESULT 0 when the
     * caller is not in the room.
     */
    private String groupCall(String from, String roomKey, boolean video) {
        ProtocolRoutes protocol = ProtocolRoutes.of(server);
        List<String> members = new ArrayList<>();
        synchronized (protocol) {
            ProtocolRoutes.Room room = protocol.rooms.get(roomKey);
            if (room != null) members.addAll(room.members);
        }
        String common = " USERKEY=\"" + MessengerServer.esc(from) + "\" ROOMKEY=\"" + MessengerServer.esc(roomKey) + "\"";
        if (!members.remove(from)) {
            return "<ALARM><CREATEGROUPSIP RESULT=\"0\"" + common + "></CREATEGROUPSIP></ALARM>";
        }
        int n = nextKey.getAndIncrement();
        try {
            new Conference(String.valueOf(9000 + n), server.getDomain());
        } catch (Exception e) {
            return "<ALARM><CREATEGROUPSIP RESULT=\"0\"" + common + "></CREATEGROUPSIP></ALARM>";
        }
        String answer = "<ALARM><CREATEGROUPSIP RESULT=\"1\"" + common + " GROUPSIPNUMBER=\"" + MessengerServer.esc(roomKey)
                + "\" SIPNUMBER=\"" + (9000 + n) + "\" VIDEO=\"" + (video ? 1 : 0) + "\"></CREATEGROUPSIP></ALARM>";
        for (String member : members) {
            calls.add(new Call("G" + n, from, member, roomKey, video));
            server.sendTo(member, answer);
        }
        protocol.recordCall(new Call("G" + n, from, "", roomKey, video));
        return answer;
    }

    /**
     * The VoIP server's conference of a group call: registered with the SIP stand-in under its
     * number on this machine, it answers every call to it, as a callee's phone would (no media is
     * mixed).
     */
    private static final class Conference extends Account {
        Conference(String number, String host) throws Exception {
            AccountConfig config = new AccountConfig();
            config.setIdUri("sip:" + number + "@" + host);
            config.getRegConfig().setRegistrarUri("sip:" + host);
            config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", number, 0, number));
            create(config);
        }

        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            try {
                new org.pjsip.pjsua2.Call(this, prm.getCallId()).answer(new CallOpParam(true));
            } catch (Exception e) {
                // the caller's leg stays unanswered
            }
        }
    }

    private String packet(String tag, Call call, String extra) {
        return "<ALARM><" + tag + " FROM_USERKEY=\"" + MessengerServer.esc(call.from) + "\" TO_USERKEY=\""
                + MessengerServer.esc(call.to) + "\" SIPKEY=\"" + MessengerServer.esc(call.sipKey) + "\" ROOMKEY=\""
                + MessengerServer.esc(call.roomKey) + "\" VIDEO=\"" + (call.video ? 1 : 0) + "\""
                + (extra == null ? "" : " " + extra) + "></" + tag + "></ALARM>";
    }

    private void writeLocations(HttpExchange exchange) throws IOException {
        if (uploadsDown) {
            MessengerServer.reply(exchange, 503, "text/plain", "unavailable");
            return;
        }
        Map<String, String> form = parseForm(readBody(exchange));
        String loginKey = form.getOrDefault("login_key", "");
        JsonElement data;
        try {
            data = JsonParser.parseString(form.getOrDefault("data", ""));
        } catch (RuntimeException e) {
            data = null;
        }
        if (loginKey.isEmpty() || data == null || !data.isJsonArray()) {
            MessengerServer.reply(exchange, 200, "application/json", "{\"success\":false,\"msg\":\"bad request\"}");
            return;
        }
        int stored = 0;
        for (JsonElement room : (JsonArray) data) {
            JsonObject bean = room.getAsJsonObject();
            String roomKey = bean.has("room_key") ? bean.get("room_key").getAsString() : "";
            String userKey = bean.has("user_key") ? bean.get("user_key").getAsString() : "";
            if (!bean.has("location")) continue;
            for (JsonElement e : bean.getAsJsonArray("location")) {
                JsonObject p = e.getAsJsonObject();
                positions.add(new Position(roomKey, userKey, loginKey, p.get("lat").getAsDouble(), p.get("lng").getAsDouble(),
                        p.get("time").getAsLong(), p.get("accuracy").getAsFloat()));
                stored++;
            }
        }
        MessengerServer.reply(exchange, 200, "application/json", "{\"success\":true,\"msg\":\"" + stored
                + " stored\",\"attrs\":{\"upload_interval\":\"" + uploadIntervalMinutes + "\"}}");
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
