package stub.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * What only the home screens send (packet protocol 2, packetver2): my status and nickname, a new
 * room from invited contacts, and the room list's quick actions (rename, tag, favourite, leave).
 * The stand-in keeps each user's status and nickname and the rooms: members, public name, and per
 * member a private name, tag, favourite mark and unread count. Answers are in the forms the app's
 * parsers read (StatusRequest, NicknameRequest, RoomCreatePacket, RoomOutPacket,
 * FavoriteRoomPacket, ChatRoomNamePacket, RoomTagPacket).
 */
public final class HomeRoutes {

    /** A chat room the stand-in keeps. */
    public static final class Room {
        public final String key;
        public volatile String name;
        public final List<String> members = new CopyOnWriteArrayList<String>();
        /** Per member: private name, tag, favourite, unread count. */
        public final Map<String, String> alias = new ConcurrentHashMap<String, String>();
        public final Map<String, String> tag = new ConcurrentHashMap<String, String>();
        public final Map<String, Boolean> favourite = new ConcurrentHashMap<String, Boolean>();
        public final Map<String, Integer> unread = new ConcurrentHashMap<String, Integer>();

        Room(String key, String name) {
            this.key = key;
            this.name = name == null ? "" : name;
        }
    }

    private static final Map<MessengerServer, HomeRoutes> ALL = Collections.synchronizedMap(new WeakHashMap<MessengerServer, HomeRoutes>());

    private final MessengerServer server;
    /** Status (PresenceStatus2 ordinal, 1 available) and nickname by user key. */
    public final Map<String, Integer> status = new ConcurrentHashMap<String, Integer>();
    public final Map<String, String> nickname = new ConcurrentHashMap<String, String>();
    public final Map<String, Room> rooms = new ConcurrentHashMap<String, Room>();
    private final AtomicInteger nextRoom = new AtomicInteger(1);

    private HomeRoutes(MessengerServer server) {
        this.server = server;
    }

    public static void register(MessengerServer server) {
        HomeRoutes h = of(server);
        server.addPacketHandler("STATUS", (c, tag, a, xml) -> h.status(c, a));
        server.addPacketHandler("NICKNAME", (c, tag, a, xml) -> h.nickname(c, a));
        server.addPacketHandler("ROOMCREATE", (c, tag, a, xml) -> h.roomCreate(c, a, xml));
        server.addPacketHandler("ROOMOUT", (c, tag, a, xml) -> h.roomOut(c, a));
        server.addPacketHandler("FAVORITEROOM", (c, tag, a, xml) -> h.favouriteRoom(c, a));
        server.addPacketHandler("ROOMNAME", (c, tag, a, xml) -> h.roomName(c, a));
        server.addPacketHandler("ROOMTAG", (c, tag, a, xml) -> h.roomTag(c, xml, a));
    }

    /** The home data the stand-in keeps for a server (made on first use). */
    public static HomeRoutes of(MessengerServer server) {
        synchronized (ALL) {
            HomeRoutes h = ALL.get(server);
            if (h == null) {
                h = new HomeRoutes(server);
                ALL.put(server, h);
            }
            return h;
        }
    }

    /** Adds a room with its members (the first one made it) and each member's unread count. */
    public Room addRoom(String name, String... members) {
        Room room = new Room("R" + (1000 + nextRoom.getAndIncrement()), name);
        for (String m : members) {
            room.members.add(m);
            room.unread.put(m, 0);
        }
        rooms.put(room.key, room);
        return room;
    }

    /** The rooms a user is in. */
    public List<Room> roomsOf(String userKey) {
        List<Room> list = new ArrayList<Room>();
        for (Room r : rooms.values()) {
            if (r.members.contains(userKey)) list.add(r);
        }
        return list;
    }

    public int statusOf(String userKey) {
        Integer s = status.get(userKey);
        return s == null ? 1 : s;
    }

    // ---- my status and nickname: kept, and told to everyone logged in

    private String status(MessengerServer.Connection c, Map<String, String> a) {
        String key = c.getUser() != null ? c.getUser().userKey : a.get("USERKEY");
        int state;
        try {
            state = Integer.parseInt(a.getOrDefault("STATE", ""));
        } catch (NumberFormatException e) {
            return null;
        }
        status.put(key, state);
        broadcast("<USER><STATUS STATE=\"" + state + "\" USERKEY=\"" + MessengerServer.esc(key) + "\"/></USER>");
        return null;
    }

    private String nickname(MessengerServer.Connection c, Map<String, String> a) {
        String key = c.getUser() != null ? c.getUser().userKey : a.get("USERKEY");
        String name = a.getOrDefault("NAME", "");
        nickname.put(key, name);
        broadcast("<USER><NICKNAME NAME=\"" + MessengerServer.esc(name) + "\" USERKEY=\"" + MessengerServer.esc(key) + "\"/></USER>");
        return null;
    }

    private void broadcast(String body) {
        for (MessengerServer.User u : server.getUsers()) {
            server.sendTo(u.userKey, body);
        }
    }

    // ---- rooms

    /** ROOMCREATE TAG (the room name) ALIAS, with a ROOM WHO NAME per member (the maker among them). */
    private String roomCreate(MessengerServer.Connection c, Map<String, String> a, String xml) {
        if (c.getUser() == null) return "<CHAT><ROOMCREATE RESULT=\"0\"/></CHAT>";
        List<String> who = new ArrayList<String>();
        Element create = PacketXml.parse(xml).element;
        for (Node n = create.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "ROOM".equals(((Element) n).getTagName())) {
                String key = ((Element) n).getAttribute("WHO");
                if (!key.isEmpty() && !who.contains(key)) who.add(key);
            }
        }
        String me = c.getUser().userKey;
        if (!who.contains(me)) who.add(0, me);
        if (who.size() < 2) return "<CHAT><ROOMCREATE RESULT=\"0\"/></CHAT>";
        String tag = a.getOrDefault("TAG", "");
        Room room = addRoom(tag, who.toArray(new String[0]));
        String alias = a.getOrDefault("ALIAS", "");
        if (!alias.isEmpty()) room.alias.put(me, alias);
        return "<CHAT><ROOMCREATE RESULT=\"1\" ROOMKEY=\"" + room.key + "\" TAG=\"" + MessengerServer.esc(tag)
                + "\" TYPE=\"" + (who.size() > 2 ? 1 : 0) + "\" ALIAS=\"" + MessengerServer.esc(alias) + "\"/></CHAT>";
    }

    /** ROOMOUT ROOMKEY USERKEY: the member leaves; everyone in the room is told, the leaver too. */
    private String roomOut(MessengerServer.Connection c, Map<String, String> a) {
        Room room = rooms.get(a.getOrDefault("ROOMKEY", ""));
        String key = c.getUser() != null ? c.getUser().userKey : a.get("USERKEY");
        if (room == null || !room.members.contains(key)) return null;
        String body = "<CHAT><ROOMOUT ROOMKEY=\"" + room.key + "\" USERKEY=\"" + MessengerServer.esc(key)
                + "\" TIME=\"" + System.currentTimeMillis() + "\"/></CHAT>";
        List<String> told = new ArrayList<String>(room.members);
        room.members.remove(key);
        if (room.members.isEmpty()) rooms.remove(room.key);
        for (String m : told) {
            if (!m.equals(key)) server.sendTo(m, body);
        }
        return body;
    }

    /** FAVORITEROOM ROOMKEY MODE=ADD|DEL, for the sender only. */
    private String favouriteRoom(MessengerServer.Connection c, Map<String, String> a) {
        Room room = rooms.get(a.getOrDefault("ROOMKEY", ""));
        String mode = a.getOrDefault("MODE", "");
        boolean ok = room != null && c.getUser() != null && room.members.contains(c.getUser().userKey);
        if (ok) room.favourite.put(c.getUser().userKey, "ADD".equals(mode));
        return "<CHAT><FAVORITEROOM RESULT=\"" + (ok ? 1 : 0) + "\" ROOMKEY=\"" + MessengerServer.esc(a.get("ROOMKEY"))
                + "\" MODE=\"" + MessengerServer.esc(mode) + "\"/></CHAT>";
    }

    /** ROOMNAME NAME ROOMKEY PRIVATE: PRIVATE 1 names the room for the sender, 0 for all members. */
    private String roomName(MessengerServer.Connection c, Map<String, String> a) {
        Room room = rooms.get(a.getOrDefault("ROOMKEY", ""));
        if (room == null || c.getUser() == null || !room.members.contains(c.getUser().userKey)) {
            return "<CHAT><ROOMNAME RESULT=\"0\" ROOMKEY=\"" + MessengerServer.esc(a.get("ROOMKEY")) + "\"/></CHAT>";
        }
        String name = a.getOrDefault("NAME", "");
        boolean isPrivate = !"0".equals(a.get("PRIVATE"));
        String body = "<CHAT><ROOMNAME RESULT=\"1\" ROOMKEY=\"" + room.key + "\" NAME=\"" + MessengerServer.esc(name)
                + "\" PRIVATE=\"" + (isPrivate ? 1 : 0) + "\"/></CHAT>";
        if (isPrivate) {
            room.alias.put(c.getUser().userKey, name);
            return body;
        }
        room.name = name;
        for (String m : room.members) {
            if (!m.equals(c.getUser().userKey)) server.sendTo(m, body);
        }
        return body;
    }

    /** ROOMTAG TAG with a ROOM KEY per room: the sender's rooms take the tag. */
    private String roomTag(MessengerServer.Connection c, String xml, Map<String, String> a) {
        if (c.getUser() == null) return "<USER><ROOMTAG RESULT=\"0\"/></USER>";
        String me = c.getUser().userKey;
        String tag = a.getOrDefault("TAG", "");
        StringBuilder done = new StringBuilder();
        for (Node n = PacketXml.parse(xml).element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "ROOM".equals(((Element) n).getTagName())) {
                Room room = rooms.get(((Element) n).getAttribute("KEY"));
                if (room != null && room.members.contains(me)) {
                    room.tag.put(me, tag);
                    done.append("<ROOM KEY=\"").append(room.key).append("\"/>");
                }
            }
        }
        return "<USER><ROOMTAG RESULT=\"" + (done.length() > 0 ? 1 : 0) + "\" TAG=\"" + MessengerServer.esc(tag) + "\">"
                + done + "</ROOMTAG></USER>";
    }
}
