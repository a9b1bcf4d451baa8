// Stand-in for the company's servers, used by the tests: the messenger protocol; not the real servers.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.MessengerServer.Connection;
import stub.server.MessengerServer.User;

/**
 * The messenger protocol of the stand-in, in the formats the app's packetver2 parsers read: the
 * contact and department lists, rooms (list, create, members, invite, exit, favourite), messages
 * relayed between the members of a room with read marks and typing, favourites, push keywords,
 * user status and nickname, files offered in a room (HTTPFILEREQ answered with HTTPFILERES; the
 * upload and the downloads go to {@code /winapp/.../messenger_file.php}; the upload's HTTPFILEFINISH
 * sends the other members HTTPFILEREQ) and saved to the cloud disk (MFILESAVE). Messages, new rooms
 * and file offers for a member who is offline wait for the member's sync (MNEWDATA2). Everything is
 * kept here, per server.
 */
public final class ProtocolRoutes {

    /** A room: its members (in join order), the members who left, its messages. */
    public static final class Room {
        public final String key;
        public final String name;
        public final String alias;
        public final Set<String> members = new LinkedHashSet<String>();
        public final Set<String> left = new LinkedHashSet<String>();
        public final List<Msg> messages = new ArrayList<Msg>();
        /** A fire room's code and "latitude,longitude" (the room list says FIRECHAT 1, FIREROOMCODE and FIREROOMGPS); null for a plain room. */
        public volatile String fireCode, fireGps = "";
        long statusTime;

        Room(String key, String name, String alias) {
            this.key = key;
            this.name = name;
            this.alias = alias;
        }
    }

    /** One message of a room; a file message has a file key, a call record its call. */
    public static final class Msg {
        public final int number;
        public final String sender;
        public final String clientKey;
        public final long time;
        public final String text;
        public final String emoticon;
        public final Set<String> readers = new LinkedHashSet<String>();
        String fileKey;
        CallsRoutes.Call call;

        Msg(int number, String sender, String clientKey, long time, String text, String emoticon) {
            this.number = number;
            this.sender = sender;
            this.clientKey = clientKey;
            this.time = time;
            this.text = text;
            this.emoticon = emoticon;
        }
    }

    /** A file offered in a room: its bytes arrive by the HTTP upload. */
    public static final class StoredFile {
        public final String key;
        public final String roomKey;
        public final String name;
        public final String type;
        public final long size;
        public final String sender;
        volatile byte[] data;

        StoredFile(String key, String roomKey, String name, String type, long size, String sender) {
            this.key = key;
            this.roomKey = roomKey;
            this.name = name;
            this.type = type;
            this.size = size;
            this.sender = sender;
        }

        public byte[] getData() {
            return data;
        }
    }

    private static final Map<MessengerServer, ProtocolRoutes> BY_SERVER = new ConcurrentHashMap<MessengerServer, ProtocolRoutes>();

    private final MessengerServer server;
    public final Map<String, Room> rooms = new LinkedHashMap<String, Room>();
    public final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();
    private final Map<String, Set<String>> favouriteUsers = new ConcurrentHashMap<String, Set<String>>();
    private final Map<String, Set<String>> favouriteRooms = new ConcurrentHashMap<String, Set<String>>();
    /** A user's notification switch of a room ("user|room" to ENABLE 0 or 1), as ALERTROOM sets it. */
    final Map<String, String> alerts = new ConcurrentHashMap<String, String>();
    private final Map<String, Map<String, String>> keywords = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, String> nicknames = new ConcurrentHashMap<String, String>();
    private final Map<String, String> states = new ConcurrentHashMap<String, String>();
    /** By user key: the packets that came while the user was offline, for the next sync. */
    private final Map<String, List<String>> waiting = new ConcurrentHashMap<String, List<String>>();
    /** The file keys each user saved to the cloud disk. */
    private final Map<String, Set<String>> cloudDisk = new ConcurrentHashMap<String, Set<String>>();
    private int sequence = 1000;

    private ProtocolRoutes(MessengerServer server) {
        this.server = server;
    }

    /** The protocol state kept for a server (after {@link #register}). */
    public static ProtocolRoutes of(MessengerServer server) {
        return BY_SERVER.get(server);
    }

    public static void register(MessengerServer server) {
        ProtocolRoutes r = new ProtocolRoutes(server);
        BY_SERVER.put(server, r);
        server.addPacketHandler("PUREUSERLIST", (c, t, a, x) -> r.userList(c, false));
        server.addPacketHandler("FAVUSERLIST", (c, t, a, x) -> r.userList(c, true));
        server.addPacketHandler("NICKNAMES", (c, t, a, x) -> r.nicknames());
        server.addPacketHandler("USERMODINFO", (c, t, a, x) -> "<USER><USERMODINFO LAST_MODTIME=\"" + System.currentTimeMillis()
                + "\"></USERMODINFO></USER>");
        server.addPacketHandler("TIMECARD", (c, t, a, x) -> "<ALARM><TIMECARD STATUS=\"" + state(c) + "\"/></ALARM>");
        server.addPacketHandler("STATUS", r::status);
        server.addPacketHandler("NICKNAME", r::nickname);
        server.addPacketHandler("FAVORITE", r::favourite);
        server.addPacketHandler("PUSHKEYWORDLIST", (c, t, a, x) -> r.keywordList(c));
        server.addPacketHandler("PUSHKEYWORDADD", r::keywordAdd);
        server.addPacketHandler("PUSHKEYWORDDEL", r::keywordDel);
        server.addPacketHandler("ROOMLIST", (c, t, a, x) -> r.roomList(c));
        server.addPacketHandler("ROOMCREATE", r::roomCreate);
        server.addPacketHandler("ROOMONE", (c, t, a, x) -> r.roomOne(a.get("ROOMKEY")));
        server.addPacketHandler("ROOMINVITE", r::roomInvite);
        server.addPacketHandler("ROOMOUT", r::roomOut);
        server.addPacketHandler("FAVORITEROOM", r::favouriteRoom);
        server.addPacketHandler("MSG", r::message);
        server.addPacketHandler("MSGRESULT", (c, t, a, x) -> null);
        server.addPacketHandler("MSGREAD", r::messageRead);
        server.addPacketHandler("ALLREAD", r::allRead);
        server.addPacketHandler("TYPING", r::typing);
        server.addPacketHandler("GETTALK", r::talk);
        server.addPacketHandler("HTTPFILEREQ", r::fileOffer);
        server.addPacketHandler("HTTPFILEFINISH", r::fileUploaded);
        server.addPacketHandler("MNEWDATA2", (c, t, a, x) -> r.newData(c));
        server.addPacketHandler("MFILESAVE", r::saveToCloud);
        // the app names the file service's folder in two ways (FileUploadHandler, FileTransferTask)
        server.addRoute("/winapp/jdoe/messenger_file.php", r::fileService);
        server.addRoute("/winapp/devuser/messenger_file.php", r::fileService);
    }

    // ---- users ----

    private static String key(Connection c) {
        return c.getUser() == null ? "" : c.getUser().userKey;
    }

    private static String state(Connection c) {
        return "0";
    }

    private User userByKey(String userKey) {
        for (User u : server.getUsers()) {
            if (u.userKey.equals(userKey)) return u;
        }
        return null;
    }

    private List<User> users() {
        List<User> list = new ArrayList<User>(server.getUsers());
        list.sort((x, y) -> x.userKey.compareTo(y.userKey));
        return list;
    }

    /** The departments, each with its key (1, 2...: the app reads department keys as numbers) in the order first named. */
    private Map<String, String> departments() {
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for (User u : users()) {
            String d = department(u);
            if (!keys.containsKey(d)) keys.put(d, String.valueOf(keys.size() + 1));
        }
        return keys;
    }

    private static String department(User u) {
        return u.department == null ? "" : u.department;
    }

    private String nickname(User u) {
        String n = nicknames.get(u.userKey);
        return n == null ? u.name : n;
    }

    String userList(Connection c, boolean favourites) {
        Map<String, String> depts = departments();
        String tag = favourites ? "FAVUSERLIST" : "PUREUSERLIST";
        StringBuilder b = new StringBuilder("<USER><" + tag + " RESULT=\"1\">");
        if (!favourites) {
            for (Map.Entry<String, String> d : depts.entrySet()) {
                b.append("<DIR KEY=\"").append(d.getValue()).append("\" NAME=\"").append(esc(d.getKey()))
                        .append("\" SHORTNAME=\"").append(esc(d.getKey())).append("\" LONGNAME=\"").append(esc(d.getKey()))
                        .append("\" PKEY=\"0\"/>");
            }
        }
        Set<String> favs = favouriteUsers.getOrDefault(key(c), new LinkedHashSet<String>());
        int order = 0;
        for (User u : users()) {
            order++;
            if (favourites && !favs.contains(u.userKey)) continue;
            b.append(favourites ? "<ITEMFAV" : "<ITEM").append(" KEY=\"").append(esc(u.userKey))
                    .append("\" NAME=\"").append(esc(u.name)).append("\" NICKNAME=\"").append(esc(nickname(u)))
                    .append("\" SHORTNAME=\"").append(esc(u.name)).append("\" LONGNAME=\"").append(esc(u.name))
                    .append("\" PKEY=\"").append(depts.get(department(u))).append("\" ORDER=\"").append(order)
                    .append("\" EMAIL=\"").append(esc(u.id)).append("@example.org\" STATUS=\"")
                    .append(server.isLoggedIn(u.userKey) ? states.getOrDefault(u.userKey, "1") : "0")
                    .append("\" POSITION=\"\" PHONE=\"\" MOBILEPHONE=\"\" SEX=\"1\" PHOTOTIME=\"").append(SettingsRoutes.of(server).photoTime(u.userKey))
                    .append("\" SIP=\"").append(esc(u.sipNumber)).append("\"/>");
        }
        return b.append("</").append(tag).append("></USER>").toString();
    }

    private String nicknames() {
        StringBuilder b = new StringBuilder("<USER><NICKNAMES>");
        for (Map.Entry<String, String> e : new TreeMap<String, String>(nicknames).entrySet()) {
            b.append("<USER KEY=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</USER>");
        }
        return b.append("</NICKNAMES></USER>").toString();
    }

    /** A new state is told to every logged-in user, the sender too. */
    private String status(Connection c, String tag, Map<String, String> a, String xml) {
        String state = a.getOrDefault("STATE", "1");
        states.put(key(c), state);
        toAll("<USER><STATUS STATE=\"" + esc(state) + "\" USERKEY=\"" + esc(key(c)) + "\"></STATUS></USER>");
        return null;
    }

    private String nickname(Connection c, String tag, Map<String, String> a, String xml) {
        String name = a.getOrDefault("NAME", "");
        nicknames.put(key(c), name);
        toAll("<USER><NICKNAME NAME=\"" + esc(name) + "\" USERKEY=\"" + esc(key(c)) + "\"></NICKNAME></USER>");
        return null;
    }

    private void toAll(String body) {
        for (User u : users()) {
            server.sendTo(u.userKey, body);
        }
    }

    private String favourite(Connection c, String tag, Map<String, String> a, String xml) {
        String target = a.getOrDefault("TARGET", "U");
        String k = a.getOrDefault("KEY", "");
        String mode = a.getOrDefault("MODE", "ADD");
        boolean known = "U".equals(target) ? userByKey(k) != null : departments().containsValue(k);
        if (known) {
            Set<String> favs = favouriteUsers.computeIfAbsent(key(c), x -> new LinkedHashSet<String>());
            if ("ADD".equals(mode)) favs.add(k);
            else favs.remove(k);
        }
        return "<ALARM><FAVORITE RESULT=\"" + (known ? 1 : -1) + "\" TARGET=\"" + esc(target) + "\" KEY=\"" + esc(k)
                + "\" MODE=\"" + esc(mode) + "\"></FAVORITE></ALARM>";
    }

    // ---- push keywords ----

    private synchronized String keywordList(Connection c) {
        StringBuilder b = new StringBuilder("<USER><PUSHKEYWORDLIST RESULT=\"1\">");
        for (Map.Entry<String, String> e : keywords.getOrDefault(key(c), new LinkedHashMap<String, String>()).entrySet()) {
            b.append("<PUSHKEYWORDITEM ID=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</PUSHKEYWORDITEM>");
        }
        return b.append("</PUSHKEYWORDLIST></USER>").toString();
    }

    /** A keyword the user already has is refused with RESULT -1. */
    private synchronized String keywordAdd(Connection c, String tag, Map<String, String> a, String xml) {
        String keyword = a.getOrDefault("KEYWORD", "");
        Map<String, String> mine = keywords.computeIfAbsent(key(c), x -> new LinkedHashMap<String, String>());
        String id = "";
        int result = -1;
        if (!keyword.trim().isEmpty() && !mine.containsValue(keyword)) {
            id = "K" + (++sequence);
            mine.put(id, keyword);
            result = 1;
        }
        return "<USER><PUSHKEYWORDADD RESULT=\"" + result + "\" CLIENTKEY=\"" + esc(a.get("CLIENTKEY")) + "\" KEYWORD=\""
                + esc(keyword) + "\" ID=\"" + id + "\"></PUSHKEYWORDADD></USER>";
    }

    private synchronized String keywordDel(Connection c, String tag, Map<String, String> a, String xml) {
        String id = a.getOrDefault("ID", "");
        boolean removed = keywords.getOrDefault(key(c), new LinkedHashMap<String, String>()).remove(id) != null;
        return "<USER><PUSHKEYWORDDEL RESULT=\"" + (removed ? 1 : -1) + "\" ID=\"" + esc(id) + "\"></PUSHKEYWORDDEL></USER>";
    }

    // ---- rooms ----

    private synchronized String roomList(Connection c) {
        String me = key(c);
        HomeRoutes home = HomeRoutes.of(server);
        StringBuilder b = new StringBuilder("<CHAT><ROOMLIST OLDROOMTIME=\"0\">");
        for (Room room : rooms.values()) {
            if (room.members.contains(me)) {
                Msg last = room.messages.isEmpty() ? null : room.messages.get(room.messages.size() - 1);
                int unread = 0;
                for (Msg m : room.messages) {
                    if (!m.sender.equals(me) && !m.readers.contains(me)) unread++;
                }
                b.append("<ROOM ROOMKEY=\"").append(esc(room.key)).append("\" NAME=\"").append(esc(room.name))
                        .append("\" USERS=\"").append(esc(String.join(",", room.members)))
                        .append("\" LAST_MESSAGE_NUMBER=\"").append(last == null ? "" : String.valueOf(last.number))
                        .append("\" SENDERKEY=\"").append(last == null ? "" : esc(last.sender))
                        .append("\" LASTTIME=\"").append(last == null ? room.statusTime : last.time)
                        .append("\" MSG=\"").append(last == null ? "" : esc(last.text))
                        .append("\" IREAD=\"").append(unread == 0 ? 1 : 0).append("\" UNREAD=\"").append(unread)
                        .append("\" ALIAS=\"").append(esc(room.alias)).append("\" TYPE=\"\" ALERTROOM=\"").append(alerts.getOrDefault(me + "|" + room.key, "1")).append("\" FAVORITEROOM=\"")
                        .append(favouriteRooms.getOrDefault(me, new LinkedHashSet<String>()).contains(room.key) ? 1 : 0)
                        .append(home == null ? "" : "\" TAG=\"" + esc(home.tag(me, room.key)) + "\" PRIVATEALIAS=\""
                                + esc(home.privateName(me, room.key)) + "\" PUBLICALIAS=\"" + esc(home.publicName(room.key)))
                        .append("\" STATUSTIME=\"").append(room.statusTime)
                        .append(room.fireCode == null ? "" : "\" FIRECHAT=\"1\" FIREROOMCODE=\"" + esc(room.fireCode) + "\" FIREROOMGPS=\"" + esc(room.fireGps)).append("\"/>");
            } else if (room.left.contains(me)) {
                b.append("<LEAVED ROOMKEY=\"").append(esc(room.key)).append("\" STATUSTIME=\"").append(room.statusTime).append("\"/>");
            }
        }
        return b.append("</ROOMLIST></CHAT>").toString();
    }

    /**
     * Creates a room of the sender and the users named (the same two users share one room), and
     * tells every member; an unknown user is refused with RESULT -1.
     */
    private String roomCreate(Connection c, String tag, Map<String, String> a, String xml) {
        Set<String> members = new LinkedHashSet<String>();
        members.add(key(c));
        for (Element e : children(xml, "ROOM")) {
            members.add(e.getAttribute("WHO"));
        }
        String name = a.getOrDefault("TAG", "");
        String alias = a.getOrDefault("ALIAS", "");
        for (String m : members) {
            if (userByKey(m) == null) {
                return "<CHAT><ROOMCREATE RESULT=\"-1\" TAG=\"" + esc(name) + "\"></ROOMCREATE></CHAT>";
            }
        }
        Room room = null;
        synchronized (this) {
            if (members.size() == 2 && alias.isEmpty()) {
                for (Room r : rooms.values()) {
                    if (r.members.equals(members) && r.alias.isEmpty()) room = r;
                }
            }
            if (room == null) {
                room = new Room("R" + (++sequence), name, alias);
                room.members.addAll(members);
                room.statusTime = System.currentTimeMillis();
                rooms.put(room.key, room);
            }
        }
        String body = "<CHAT><ROOMCREATE RESULT=\"1\" ROOMKEY=\"" + esc(room.key) + "\" TAG=\"" + esc(name) + "\" TYPE=\"\" ALIAS=\""
                + esc(alias) + "\"></ROOMCREATE></CHAT>";
        for (String m : room.members) {
            if (!m.equals(key(c))) deliver(m, body);
        }
        return body;
    }

    private synchronized String roomOne(String roomKey) {
        Room room = rooms.get(roomKey);
        if (room == null) return null;
        StringBuilder b = new StringBuilder("<CHAT><ROOMONE ROOMKEY=\"" + esc(room.key) + "\" ALIAS=\"" + esc(room.alias) + "\" TYPE=\"\">");
        for (String m : room.members) {
            User u = userByKey(m);
            b.append("<ROOM WHO=\"").append(esc(m)).append("\" NAME=\"").append(esc(u == null ? m : nickname(u))).append("\"/>");
        }
        return b.append("</ROOMONE></CHAT>").toString();
    }

    /** Adds the users to the room; every member, the new ones too, is told who invited them. */
    private String roomInvite(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        Room room;
        synchronized (this) {
            room = rooms.get(roomKey);
            if (room == null || !room.members.contains(key(c))) {
                return "<CHAT><ROOMINVITE RESULT=\"-1\" ROOMKEY=\"" + esc(roomKey) + "\"></ROOMINVITE></CHAT>";
            }
            for (Element e : children(xml, "ROOM")) {
                String who = e.getAttribute("WHO");
                if (userByKey(who) != null) {
                    room.members.add(who);
                    room.left.remove(who);
                }
            }
            room.statusTime = System.currentTimeMillis();
        }
        String body = "<CHAT><ROOMINVITE RESULT=\"1\" ROOMKEY=\"" + esc(roomKey) + "\" INVITER=\"" + esc(key(c)) + "\" TIME=\""
                + room.statusTime + "\"></ROOMINVITE></CHAT>";
        toMembers(room, body, null);
        return null;
    }

    /** The user leaves the room; the members and the user are told. */
    private String roomOut(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        Room room;
        synchronized (this) {
            room = rooms.get(roomKey);
            if (room == null || !room.members.remove(key(c))) return null;
            room.left.add(key(c));
            room.statusTime = System.currentTimeMillis();
        }
        String body = "<CHAT><ROOMOUT ROOMKEY=\"" + esc(roomKey) + "\" USERKEY=\"" + esc(key(c)) + "\" TIME=\"" + room.statusTime
                + "\"></ROOMOUT></CHAT>";
        toMembers(room, body, null);
        server.sendTo(key(c), body);
        return null;
    }

    private String favouriteRoom(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String mode = a.getOrDefault("MODE", "ADD");
        Set<String> favs = favouriteRooms.computeIfAbsent(key(c), x -> ConcurrentHashMap.newKeySet());
        boolean known;
        synchronized (this) {
            known = rooms.containsKey(roomKey);
        }
        if (known) {
            if ("ADD".equals(mode)) favs.add(roomKey);
            else favs.remove(roomKey);
        }
        return "<CHAT><FAVORITEROOM RESULT=\"" + (known ? 1 : -1) + "\" ROOMKEY=\"" + esc(roomKey) + "\" MODE=\"" + esc(mode)
                + "\"></FAVORITEROOM></CHAT>";
    }

    private void toMembers(Room room, String body, String except) {
        List<String> members;
        synchronized (this) {
            members = new ArrayList<String>(room.members);
        }
        for (String m : members) {
            if (!m.equals(except)) server.sendTo(m, body);
        }
    }

    /** Sends the members a packet they must get: one who is offline gets it at the next sync (MNEWDATA2). */
    private void deliverToMembers(Room room, String body, String except) {
        List<String> members;
        synchronized (this) {
            members = new ArrayList<String>(room.members);
        }
        for (String m : members) {
            if (!m.equals(except)) deliver(m, body);
        }
    }

    private void deliver(String userKey, String body) {
        if (server.sendTo(userKey, body) == 0) {
            waiting.computeIfAbsent(userKey, k -> new java.util.concurrent.CopyOnWriteArrayList<String>()).add(body);
        }
    }

    /**
     * The packets kept for the user while offline, at most ten an answer, each base64 in a NEWDATA;
     * TOTAL is how many this answer holds (the app asks again until it is 0).
     */
    private String newData(Connection c) {
        List<String> mine = waiting.getOrDefault(key(c), new ArrayList<String>());
        StringBuilder b = new StringBuilder();
        int n = 0;
        while (n < 10 && !mine.isEmpty()) {
            String body = mine.remove(0);
            b.append("<NEWDATA>").append(java.util.Base64.getEncoder().encodeToString(
                    ("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><XML>" + body + "</XML>").getBytes(StandardCharsets.UTF_8)))
                    .append("</NEWDATA>");
            n++;
        }
        return "<USER><MNEWDATA2 TOTAL=\"" + n + "\">" + b + "</MNEWDATA2></USER>";
    }

    // ---- messages ----

    /** Numbers and keeps a member's message and sends it to every member of the room, the sender too. */
    private String message(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        Room room;
        Msg msg;
        synchronized (this) {
            room = rooms.get(roomKey);
            if (room == null || !room.members.contains(key(c))) return null;
            msg = new Msg(room.messages.size() + 1, key(c), a.getOrDefault("CLIENTKEY", ""), System.currentTimeMillis(),
                    text(xml), a.getOrDefault("EMOTICON", ""));
            room.messages.add(msg);
        }
        deliverToMembers(room, msgBody(room, msg), null);
        return null;
    }

    private static String msgBody(Room room, Msg m) {
        return "<CHAT><MSG ROOMKEY=\"" + esc(room.key) + "\" USERKEY=\"" + esc(m.sender) + "\" NUMBER=\"" + m.number + "\" TIME=\""
                + m.time + "\" CLIENTKEY=\"" + esc(m.clientKey) + "\" EMOTICON=\"" + esc(m.emoticon) + "\" FAILED=\"\">"
                + esc(m.text) + "</MSG></CHAT>";
    }

    /** A member read one message: kept, and told to every member. */
    private String messageRead(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String number = a.getOrDefault("MESSAGE_NUMBER", "");
        Room room;
        synchronized (this) {
            room = rooms.get(roomKey);
            if (room == null || !room.members.contains(key(c))) return null;
            for (Msg m : room.messages) {
                if (String.valueOf(m.number).equals(number)) m.readers.add(key(c));
            }
        }
        toMembers(room, "<CHAT><MSGREAD RESULT=\"1\" ROOMKEY=\"" + esc(roomKey) + "\" MESSAGE_NUMBER=\"" + esc(number)
                + "\" USERKEY=\"" + esc(key(c)) + "\"></MSGREAD></CHAT>", null);
        return null;
    }

    /** A member read the whole room: kept, and told to every member with the time of the mark. */
    private String allRead(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        Room room;
        long now = System.currentTimeMillis();
        synchronized (this) {
            room = rooms.get(roomKey);
            if (room == null || !room.members.contains(key(c))) return null;
            for (Msg m : room.messages) {
                m.readers.add(key(c));
            }
        }
        toMembers(room, "<CHAT><ALLREAD RESULT=\"1\" ROOMKEY=\"" + esc(roomKey) + "\" USERKEY=\"" + esc(key(c)) + "\" TIMESTAMP=\""
                + now + "\"></ALLREAD></CHAT>", null);
        return null;
    }

    /** Typing is told to the other members. */
    private String typing(Connection c, String tag, Map<String, String> a, String xml) {
        Room room;
        synchronized (this) {
            room = rooms.get(a.getOrDefault("ROOMKEY", ""));
            if (room == null || !room.members.contains(key(c))) return null;
        }
        toMembers(room, "<CHAT><TYPING ROOMKEY=\"" + esc(room.key) + "\" USERKEY=\"" + esc(key(c)) + "\" NICKNAME=\""
                + esc(a.get("NICKNAME")) + "\" STATUS=\"" + esc(a.getOrDefault("STATUS", "0")) + "\"></TYPING></CHAT>", key(c));
        return null;
    }

    /** The room's messages before FROM_MESSAGE_NUMBER (all when 0 or empty), at most COUNT, oldest first. */
    private synchronized String talk(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        Room room = rooms.get(roomKey);
        List<Msg> talks = new ArrayList<Msg>();
        if (room != null && (room.members.contains(key(c)) || room.left.contains(key(c)))) {
            int from = parseInt(a.get("FROM_MESSAGE_NUMBER"));
            int count = parseInt(a.get("COUNT"));
            for (Msg m : room.messages) {
                if (from <= 0 || m.number < from) talks.add(m);
            }
            if (count > 0 && talks.size() > count) talks = talks.subList(talks.size() - count, talks.size());
        }
        StringBuilder b = new StringBuilder("<CHAT><GETTALK ROOMKEY=\"" + esc(roomKey) + "\" CLIENTKEY=\"" + esc(a.get("CLIENTKEY"))
                + "\" TALKCOUNT=\"" + talks.size() + "\">");
        for (Msg m : talks) {
            if (m.fileKey != null) continue;
            Set<String> unread = new LinkedHashSet<String>(room.members);
            unread.removeAll(m.readers);
            unread.remove(m.sender);
            if (m.call != null && !m.call.roomKey.isEmpty()) {
                // a group call as its room keeps it: who placed it, its group number (the room's key)
                b.append("<GROUPSIP USERKEY=\"").append(esc(m.sender)).append("\" GROUPSIPNUMBER=\"").append(esc(m.call.roomKey))
                        .append("\" VIDEO=\"").append(m.call.video ? 1 : 0).append("\" NUMBER=\"").append(m.number).append("\" TIME=\"")
                        .append(m.time).append("\" READED=\"").append(esc(String.join(",", m.readers))).append("\" UNREADED=\"")
                        .append(esc(String.join(",", unread))).append("\"></GROUPSIP>");
                continue;
            }
            if (m.call != null) {
                // the call as its caller (SIPSEND) or callee (SIPRECV) sees it, with its last signal
                boolean sent = m.call.from.equals(key(c));
                String signal = m.call.hungUpBy != null ? "SIPHANGUP" : m.call.result >= 0 ? "SIPRESULT" : "SIP";
                b.append(sent ? "<SIPSEND REVUSERKEY=\"" + esc(m.call.to) : "<SIPRECV SENDUSERKEY=\"" + esc(m.call.from))
                        .append("\" SIPTYPE=\"").append(signal).append("\" DURATION=\"0\" VIDEO=\"").append(m.call.video ? 1 : 0)
                        .append("\" SIPKEY=\"").append(esc(m.call.sipKey)).append("\" NUMBER=\"").append(m.number).append("\" TIME=\"")
                        .append(m.time).append("\" CLIENTKEY=\"\" READED=\"").append(esc(String.join(",", m.readers)))
                        .append("\" UNREADED=\"").append(esc(String.join(",", unread))).append(sent ? "\"></SIPSEND>" : "\"></SIPRECV>");
                continue;
            }
            b.append("<TALK USERKEY=\"").append(esc(m.sender)).append("\" NUMBER=\"").append(m.number).append("\" TIME=\"")
                    .append(m.time).append("\" CLIENTKEY=\"").append(esc(m.clientKey)).append("\" READED=\"")
                    .append(esc(String.join(",", m.readers))).append("\" UNREADED=\"").append(esc(String.join(",", unread)))
                    .append("\" EMOTICON=\"").append(esc(m.emoticon)).append("\">").append(esc(m.text)).append("</TALK>");
        }
        return b.append("</GETTALK></CHAT>").toString();
    }

    /**
     * A one-to-one call goes into the history of the room its two users share, a group call into
     * its room's, as a call record.
     */
    synchronized void recordCall(CallsRoutes.Call call) {
        Set<String> pair = new LinkedHashSet<String>();
        pair.add(call.from);
        pair.add(call.to);
        for (Room room : rooms.values()) {
            if (call.roomKey.isEmpty() ? room.members.equals(pair) && room.alias.isEmpty() : room.key.equals(call.roomKey)) {
                Msg record = new Msg(room.messages.size() + 1, call.from, "", System.currentTimeMillis(), "", "");
                record.call = call;
                room.messages.add(record);
                return;
            }
        }
    }

    // ---- files ----

    /**
     * A member offers a file in a room: it gets a file key, a message number and the upload answer.
     */
    private String fileOffer(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        StoredFile f;
        Msg msg;
        synchronized (this) {
            Room room = rooms.get(roomKey);
            if (room == null || !room.members.contains(key(c))) {
                return "<FILE><HTTPFILERES RESULT=\"-1\" ROOMKEY=\"" + esc(roomKey) + "\" CLIENTKEY=\"" + esc(a.get("CLIENTKEY"))
                        + "\"></HTTPFILERES></FILE>";
            }
            f = new StoredFile("F" + (++sequence), roomKey, a.getOrDefault("NAME", "file"), a.getOrDefault("FILETYPE", ""),
                    parseLong(a.get("SIZE")), key(c));
            files.put(f.key, f);
            msg = new Msg(room.messages.size() + 1, key(c), a.getOrDefault("CLIENTKEY", ""), System.currentTimeMillis(), f.name, "");
            msg.fileKey = f.key;
            room.messages.add(msg);
        }
        User u = c.getUser();
        return "<FILE><HTTPFILERES RESULT=\"1\" TIME=\"" + msg.time + "\" STORAGEPATH=\"" + esc(u == null ? "" : nickname(u))
                + "\" NUMBER=\"" + msg.number + "\" SIZE=\"" + f.size + "\" ROOMKEY=\"" + esc(roomKey) + "\" PATH=\""
                + esc(a.get("PATH")) + "\" NAME=\"" + esc(f.name) + "\" FILEKEY=\"" + f.key + "\" RECVER=\"" + esc(a.get("RECVER"))
                + "\" SERVERFILENAME=\"" + f.key + "\" CLIENTKEY=\"" + esc(msg.clientKey) + "\"></HTTPFILERES></FILE>";
    }

    private synchronized Msg fileMessage(Room room, String fileKey, String number) {
        for (Msg m : room.messages) {
            if (m.fileKey != null && (m.fileKey.equals(fileKey) || String.valueOf(m.number).equals(number))) return m;
        }
        return null;
    }

    /**
     * The sender's upload finished (HTTPFILEFINISH): the sender gets the answer, the other members
     * the file's offer (HTTPFILEREQ), once its bytes are here.
     */
    private String fileUploaded(Connection c, String tag, Map<String, String> a, String xml) {
        StoredFile f = files.get(a.getOrDefault("FILEKEY", ""));
        Room room;
        synchronized (this) {
            room = f == null ? null : rooms.get(f.roomKey);
        }
        Msg msg = room == null ? null : fileMessage(room, f.key, null);
        if (msg == null || f.data == null || !f.sender.equals(key(c))) {
            return "<FILE><HTTPFILEFINISH RESULT=\"-1\" FILEKEY=\"" + esc(a.get("FILEKEY")) + "\" NUMBER=\"" + esc(a.get("NUMBER"))
                    + "\" ROOMKEY=\"" + esc(a.get("ROOMKEY")) + "\"></HTTPFILEFINISH></FILE>";
        }
        String common = " FILEKEY=\"" + f.key + "\" HOSTNAME=\"" + esc(server.getDomain()) + "\" NUMBER=\"" + msg.number
                + "\" ROOMKEY=\"" + esc(f.roomKey) + "\" SERVERFILENAME=\"" + f.key + "\" SERVERPATH=\"/files\"";
        deliverToMembers(room, "<FILE><HTTPFILEREQ CLOUDDISK=\"1\"" + common + " FILETYPE=\"" + esc(f.type) + "\" NAME=\""
                + esc(f.name) + "\" PATH=\"\" RECVER=\"" + esc(a.get("RECVER")) + "\" SENDER=\"" + esc(f.sender) + "\" SIZE=\""
                + f.data.length + "\" TIME=\"" + msg.time + "\"></HTTPFILEREQ><THUMBNAIL></THUMBNAIL></FILE>", f.sender);
        return "<FILE><HTTPFILEFINISH RESULT=\"1\" CLOUDDISK=\"1\"" + common + " RECEIVER=\"" + esc(a.get("RECVER"))
                + "\" TIMESTAMP=\"" + msg.time + "\"></HTTPFILEFINISH></FILE>";
    }

    /**
     * A member saves a file of the room to the cloud disk: RESULT 1, or -1 when the file's bytes
     * never arrived, -2 when the user saved it already.
     */
    private String saveToCloud(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String number = a.getOrDefault("NUMBER", "");
        Room room;
        synchronized (this) {
            room = rooms.get(roomKey);
        }
        Msg msg = room != null && room.members.contains(key(c)) ? fileMessage(room, null, number) : null;
        StoredFile f = msg == null ? null : files.get(msg.fileKey);
        int result;
        if (f == null || f.data == null) {
            result = -1;
        } else {
            result = cloudDisk.computeIfAbsent(key(c), k -> ConcurrentHashMap.newKeySet()).add(f.key) ? 1 : -2;
        }
        return "<FILE><MFILESAVE RESULT=\"" + result + "\" NUMBER=\"" + esc(number) + "\" ROOMKEY=\"" + esc(roomKey)
                + "\" TIMESTAMP=\"" + esc(a.get("TIMESTAMP")) + "\"></MFILESAVE></FILE>";
    }

    /**
     * The file service: MIRARIA_MODE put takes an offered file's bytes (multipart part userfile,
     * MIRARIA_FILEKEY names it) and answers {@code <FILE RESULT FILEKEY FILEPATH/>}; get gives the
     * bytes of MIRARIA_SERVERFILENAME to a member of its room (MIRARIA_SENDER).
     */
    private void fileService(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        if ("get".equals(header(exchange, "MODE"))) {
            StoredFile f = files.get(String.valueOf(header(exchange, "SERVERFILENAME")));
            Room room;
            synchronized (this) {
                room = f == null ? null : rooms.get(f.roomKey);
            }
            if (f == null || f.data == null || room == null || !room.members.contains(header(exchange, "SENDER"))) {
                MessengerServer.reply(exchange, 404, "text/plain", "not found");
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, f.data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(f.data);
            }
            return;
        }
        StoredFile f = files.get(String.valueOf(header(exchange, "FILEKEY")));
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] data = contentType != null && contentType.startsWith("multipart/") ? Multipart.parse(body, contentType).file : body;
        if (f == null || !f.sender.equals(header(exchange, "SENDER"))) {
            MessengerServer.reply(exchange, 200, "text/xml", "<FILE RESULT=\"-1\"/>");
            return;
        }
        f.data = data;
        MessengerServer.reply(exchange, 200, "text/xml", "<FILE RESULT=\"1\" FILEKEY=\"" + f.key + "\" FILEPATH=\"/files\"/>");
    }

    /** A MIRARIA_ header (sent with _ and with -). */
    private static String header(HttpExchange exchange, String name) {
        String v = exchange.getRequestHeaders().getFirst("MIRARIA_" + name);
        return v != null ? v : exchange.getRequestHeaders().getFirst("MIRARIA-" + name);
    }

    /** The first file's bytes of a multipart/form-data body. */
    static final class Multipart {
        byte[] file = new byte[0];

        static Multipart parse(byte[] body, String contentType) {
            Multipart mp = new Multipart();
            int i = contentType.indexOf("boundary=");
            if (i < 0) return mp;
            String boundary = contentType.substring(i + 9).split(";")[0].replace("\"", "").trim();
            byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int pos = indexOf(body, delim, 0);
            while (pos >= 0) {
                int start = pos + delim.length + 2;
                int next = indexOf(body, delim, start);
                if (next < 0 || start >= body.length) break;
                int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
                if (headEnd < 0 || headEnd > next) break;
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int dataStart = headEnd + 4;
                int dataEnd = Math.max(dataStart, next - 2);
                if (head.contains("filename=")) {
                    mp.file = java.util.Arrays.copyOfRange(body, dataStart, dataEnd);
                }
                pos = next;
            }
            return mp;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) continue outer;
                }
                return i;
            }
            return -1;
        }
    }

    // ---- helpers ----

    private static List<Element> children(String xml, String name) {
        List<Element> list = new ArrayList<Element>();
        PacketXml packet = PacketXml.parse(xml);
        if (packet == null) return list;
        NodeList nodes = packet.element.getElementsByTagName(name);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static String text(String xml) {
        PacketXml packet = PacketXml.parse(xml);
        return packet == null ? "" : packet.element.getTextContent();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return MessengerServer.esc(s);
    }
}
