// Stand-in for the company's servers, used by the tests: the packets only the home screens send; not the real servers.
package stub.server;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.MessengerServer.Connection;

/**
 * What only the home screens send that ProtocolRoutes does not answer (packet protocol 2,
 * packetver2): a room's new name (ROOMNAME, ChatRoomNamePacket), the tags of the room list's
 * rooms (USER/ROOMTAG, RoomTagPacket) and the contact list in the form the app asks for
 * (USERLIST). The names and tags are kept here, per server, for the rooms that ProtocolRoutes
 * keeps, and its ROOMLIST gives them back (TAG, PRIVATEALIAS, PUBLICALIAS).
 */
public final class HomeRoutes {

    private static final Map<MessengerServer, HomeRoutes> BY_SERVER = new ConcurrentHashMap<MessengerServer, HomeRoutes>();

    private final MessengerServer server;
    /** The name every member sees, by room key. */
    private final Map<String, String> publicNames = new ConcurrentHashMap<String, String>();
    /** By user key: the user's own name and tag of each room (by room key). */
    private final Map<String, Map<String, String>> privateNames = new ConcurrentHashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> tags = new ConcurrentHashMap<String, Map<String, String>>();

    private HomeRoutes(MessengerServer server) {
        this.server = server;
    }

    public static void register(MessengerServer server) {
        HomeRoutes h = new HomeRoutes(server);
        BY_SERVER.put(server, h);
        server.addPacketHandler("ROOMNAME", h::roomName);
        server.addPacketHandler("ROOMTAG", h::roomTag);
        server.addPacketHandler("USERLIST", h::userList);
    }

    /** The home data kept for a server (after {@link #register}), or null. */
    public static HomeRoutes of(MessengerServer server) {
        return BY_SERVER.get(server);
    }

    public String publicName(String roomKey) {
        return publicNames.getOrDefault(roomKey, "");
    }

    public String privateName(String userKey, String roomKey) {
        return privateNames.getOrDefault(userKey, Map.of()).getOrDefault(roomKey, "");
    }

    public String tag(String userKey, String roomKey) {
        return tags.getOrDefault(userKey, Map.of()).getOrDefault(roomKey, "");
    }

    /**
     * A room of the given members (the first one made it) with messages from its maker that the
     * others have not read yet: the room list's unread count.
     */
    public static ProtocolRoutes.Room addRoom(MessengerServer server, String name, String[] members, String... unread) {
        ProtocolRoutes p = ProtocolRoutes.of(server);
        synchronized (p) {
            ProtocolRoutes.Room room = new ProtocolRoutes.Room("R" + (5000 + p.rooms.size()), name, "");
            for (String m : members) room.members.add(m);
            for (String text : unread) {
                room.messages.add(new ProtocolRoutes.Msg(room.messages.size() + 1, members[0], "", System.currentTimeMillis(), text, ""));
            }
            room.statusTime = System.currentTimeMillis();
            p.rooms.put(room.key, room);
            return room;
        }
    }

    /**
     * USER/USERLIST, the contact list the app asks for (APISupport never reports PUREUSERLIST), in
     * one page: ProtocolRoutes' departments and users (DIR, ITEM) and the user's favourites (ITEMFAV).
     */
    private String userList(Connection c, String tag, Map<String, String> a, String xml) {
        ProtocolRoutes p = ProtocolRoutes.of(server);
        return "<USER><USERLIST CUR=\"1\" TOTAL=\"1\">" + inner(p.userList(c, false)) + inner(p.userList(c, true))
                + "</USERLIST></USER>";
    }

    /** What is inside the list element of a USER packet. */
    private static String inner(String packet) {
        return packet.substring(packet.indexOf('>', "<USER>".length()) + 1, packet.lastIndexOf("</", packet.length() - "</USER>".length() - 1));
    }

    private static String key(Connection c) {
        return c.getUser() == null ? "" : c.getUser().userKey;
    }

    private boolean isMember(String userKey, String roomKey) {
        ProtocolRoutes p = ProtocolRoutes.of(server);
        synchronized (p) {
            ProtocolRoutes.Room room = p.rooms.get(roomKey);
            return room != null && room.members.contains(userKey);
        }
    }

    /**
     * ROOMNAME NAME ROOMKEY PRIVATE: PRIVATE 1 names the room for the sender only, 0 for every
     * member, who are all told.
     */
    private String roomName(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String name = a.getOrDefault("NAME", "");
        boolean isPrivate = !"0".equals(a.get("PRIVATE"));
        if (!isMember(key(c), roomKey)) {
            return "<CHAT><ROOMNAME RESULT=\"-1\" ROOMKEY=\"" + MessengerServer.esc(roomKey) + "\"/></CHAT>";
        }
        String body = "<CHAT><ROOMNAME RESULT=\"1\" ROOMKEY=\"" + MessengerServer.esc(roomKey) + "\" NAME=\""
                + MessengerServer.esc(name) + "\" PRIVATE=\"" + (isPrivate ? 1 : 0) + "\"/></CHAT>";
        if (isPrivate) {
            privateNames.computeIfAbsent(key(c), k -> new ConcurrentHashMap<String, String>()).put(roomKey, name);
            return body;
        }
        publicNames.put(roomKey, name);
        ProtocolRoutes p = ProtocolRoutes.of(server);
        String[] members;
        synchronized (p) {
            members = p.rooms.get(roomKey).members.toArray(new String[0]);
        }
        for (String m : members) {
            if (!m.equals(key(c))) server.sendTo(m, body);
        }
        return body;
    }

    /** USER/ROOMTAG TAG with a ROOM KEY per room: the sender's rooms among them take the tag. */
    private String roomTag(Connection c, String tagName, Map<String, String> a, String xml) {
        String tag = a.getOrDefault("TAG", "");
        StringBuilder done = new StringBuilder();
        for (Node n = PacketXml.parse(xml).element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && "ROOM".equals(((Element) n).getTagName())) {
                String roomKey = ((Element) n).getAttribute("KEY");
                if (isMember(key(c), roomKey)) {
                    tags.computeIfAbsent(key(c), k -> new ConcurrentHashMap<String, String>()).put(roomKey, tag);
                    done.append("<ROOM KEY=\"").append(MessengerServer.esc(roomKey)).append("\"/>");
                }
            }
        }
        return "<USER><ROOMTAG RESULT=\"" + (done.length() > 0 ? 1 : -1) + "\" TAG=\"" + MessengerServer.esc(tag) + "\">"
                + done + "</ROOMTAG></USER>";
    }
}
