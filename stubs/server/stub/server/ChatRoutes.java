// Stand-in for the company's servers, used by the tests: the packets only the chat screens send; not the real servers.
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stub.server.MessengerServer.Connection;
import stub.server.ProtocolRoutes.Msg;
import stub.server.ProtocolRoutes.Room;
import stub.server.ProtocolRoutes.StoredFile;

/**
 * Stand-in for the packets only the chat screens send, over the rooms, messages and files that
 * {@link ProtocolRoutes} keeps: a user's bookmarks (BOOKMARKADD, BOOKMARKDEL, BOOKMARKLIST of one
 * room or of all), a room's file list (GETFILES, images or the other files) and a user's
 * notification switch of a room (ALERTROOM).
 */
public final class ChatRoutes {

    /** A user's bookmark of one message. */
    static final class Bookmark {
        final String key;
        final String user;
        final String roomKey;
        final int number;
        final long created;

        Bookmark(String key, String user, String roomKey, int number, long created) {
            this.key = key;
            this.user = user;
            this.roomKey = roomKey;
            this.number = number;
            this.created = created;
        }
    }

    private final MessengerServer server;
    private final ProtocolRoutes protocol;
    private final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
    private int sequence;

    private ChatRoutes(MessengerServer server, ProtocolRoutes protocol) {
        this.server = server;
        this.protocol = protocol;
    }

    /** Needs ProtocolRoutes registered first. */
    public static void register(MessengerServer server) {
        ChatRoutes r = new ChatRoutes(server, ProtocolRoutes.of(server));
        server.addPacketHandler("BOOKMARKADD", r::add);
        server.addPacketHandler("BOOKMARKDEL", r::delete);
        server.addPacketHandler("BOOKMARKLIST", r::list);
        server.addPacketHandler("GETFILES", r::files);
        server.addPacketHandler("ALERTROOM", r::alert);
    }

    private static String user(Connection c) {
        return c.getUser() == null ? "" : c.getUser().userKey;
    }

    /** The message numbered so in a room the user is (or was) in, or null. */
    private Msg find(String user, String roomKey, String number) {
        Room room = protocol.rooms.get(roomKey);
        if (room == null || !(room.members.contains(user) || room.left.contains(user))) return null;
        for (Msg m : room.messages) {
            if (String.valueOf(m.number).equals(number)) return m;
        }
        return null;
    }

    private String add(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String number = a.getOrDefault("NUMBER", "");
        Bookmark b = null;
        synchronized (protocol) {
            Msg m = find(user(c), roomKey, number);
            if (m != null) {
                for (Bookmark o : bookmarks) {
                    if (o.user.equals(user(c)) && o.roomKey.equals(roomKey) && o.number == m.number) b = o;
                }
                if (b == null) {
                    b = new Bookmark("BM" + (++sequence), user(c), roomKey, m.number, System.currentTimeMillis());
                    bookmarks.add(b);
                }
            }
        }
        return "<USER><BOOKMARKADD RESULT=\"" + (b == null ? 0 : 1) + "\" CLIENTKEY=\"" + MessengerServer.esc(a.get("CLIENTKEY"))
                + "\" KEY=\"" + (b == null ? "" : b.key) + "\" NUMBER=\"" + MessengerServer.esc(number) + "\" ROOMKEY=\""
                + MessengerServer.esc(roomKey) + "\"></BOOKMARKADD></USER>";
    }

    /** Deletes the user's bookmark by its key, or the one of the message numbered so in the room. */
    private String delete(Connection c, String tag, Map<String, String> a, String xml) {
        String key = a.getOrDefault("KEY", "");
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String number = a.getOrDefault("NUMBER", "");
        Bookmark b = null;
        synchronized (protocol) {
            for (Bookmark o : bookmarks) {
                if (o.user.equals(user(c)) && (o.key.equals(key)
                        || (o.roomKey.equals(roomKey) && String.valueOf(o.number).equals(number)))) b = o;
            }
            if (b != null) bookmarks.remove(b);
        }
        if (b == null) return "<USER><BOOKMARKDEL RESULT=\"0\" KEY=\"" + MessengerServer.esc(key) + "\"></BOOKMARKDEL></USER>";
        return "<USER><BOOKMARKDEL RESULT=\"1\" KEY=\"" + b.key + "\" NUMBER=\"" + b.number + "\" ROOMKEY=\""
                + MessengerServer.esc(b.roomKey) + "\"></BOOKMARKDEL></USER>";
    }

    /** The user's bookmarks of a room (of every room when ROOMKEY is empty), newest first, made before LASTTIME (0: now). */
    private String list(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        long last = parseLong(a.get("LASTTIME"));
        int count = (int) parseLong(a.get("COUNT"));
        StringBuilder items = new StringBuilder();
        int n = 0;
        synchronized (protocol) {
            for (int i = bookmarks.size() - 1; i >= 0 && (count <= 0 || n < count); i--) {
                Bookmark b = bookmarks.get(i);
                if (!b.user.equals(user(c)) || (!roomKey.isEmpty() && !roomKey.equals(b.roomKey))) continue;
                if (last > 0 && b.created >= last) continue;
                Msg m = find(b.user, b.roomKey, String.valueOf(b.number));
                if (m == null) continue;
                String common = " ROOMKEY=\"" + MessengerServer.esc(b.roomKey) + "\" KEY=\"" + b.key + "\" NUMBER=\"" + m.number
                        + "\" TIME=\"" + m.time + "\" CREATE_TIME_BOOKMARK=\"" + b.created + "\"";
                if (m.fileKey == null) {
                    items.append("<TALK USERKEY=\"").append(MessengerServer.esc(m.sender)).append("\"").append(common).append(">")
                            .append(MessengerServer.esc(m.text)).append("</TALK>");
                } else {
                    items.append(fileElement(b.user, m, common));
                }
                n++;
            }
        }
        return "<USER><BOOKMARKLIST ROOMKEY=\"" + MessengerServer.esc(roomKey) + "\" COUNT=\"" + n + "\">" + items
                + "</BOOKMARKLIST></USER>";
    }

    /** A room's files of a type (IMAGE, OTHERS for the rest, empty for all) sent before LASTTIME (0: now), the newest COUNT. */
    private String files(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String filter = a.getOrDefault("FILTER_TYPE", "");
        long last = parseLong(a.get("LASTTIME"));
        int count = (int) parseLong(a.get("COUNT"));
        List<String> items = new ArrayList<String>();
        synchronized (protocol) {
            Room room = protocol.rooms.get(roomKey);
            if (room != null && room.members.contains(user(c))) {
                for (int i = room.messages.size() - 1; i >= 0 && (count <= 0 || items.size() < count); i--) {
                    Msg m = room.messages.get(i);
                    StoredFile f = m.fileKey == null ? null : protocol.files.get(m.fileKey);
                    if (f == null || (last > 0 && m.time >= last)) continue;
                    boolean image = "IMAGE".equals(f.type);
                    if (("IMAGE".equals(filter) && !image) || ("OTHERS".equals(filter) && image)) continue;
                    String bookmark = "";
                    for (Bookmark b : bookmarks) {
                        if (b.user.equals(user(c)) && b.roomKey.equals(roomKey) && b.number == m.number) bookmark = b.key;
                    }
                    items.add(0, fileElement(user(c), m, " ROOMKEY=\"" + MessengerServer.esc(roomKey) + "\" NUMBER=\"" + m.number
                            + "\" TIME=\"" + m.time + "\" BOOKMARK=\"" + (bookmark.isEmpty() ? 0 : 1) + "\" BOOKMARKKEY=\"" + bookmark + "\""));
                }
            }
        }
        return "<CHAT><GETFILES ROOMKEY=\"" + MessengerServer.esc(roomKey) + "\" FILTER_TYPE=\"" + MessengerServer.esc(filter)
                + "\" LASTTIME=\"" + last + "\">" + String.join("", items) + "</GETFILES></CHAT>";
    }

    /**
     * A file message as the user sees it: HTTPFILESEND when they sent it, HTTPFILEREV when they got
     * it, fetched from the file service of this server (HOSTNAME) by its stored name (SERVERFILENAME).
     */
    private String fileElement(String user, Msg m, String common) {
        StoredFile f = protocol.files.get(m.fileKey);
        String name = MessengerServer.esc(f == null ? m.text : f.name);
        String file = " FILENAME=\"" + name + "\" FILETYPE=\"" + MessengerServer.esc(f == null ? "" : f.type) + "\" FILEKEY=\""
                + MessengerServer.esc(m.fileKey) + "\" FILESIZE=\"" + (f == null ? 0 : f.size) + "\" HOSTNAME=\""
                + MessengerServer.esc(server.getDomain()) + "\" SERVERFILENAME=\"" + MessengerServer.esc(m.fileKey)
                + "\" SERVERFILEPATH=\"/files\" CLOUDDISK=\"1\" HASFILE=\"" + (f != null && f.getData() != null ? 1 : 0) + "\"";
        if (m.sender.equals(user)) return "<HTTPFILESEND" + common + file + "></HTTPFILESEND>";
        return "<HTTPFILEREV SENDUSERKEY=\"" + MessengerServer.esc(m.sender) + "\"" + common + file + "></HTTPFILEREV>";
    }

    /** Turns a room's notifications on (ENABLE 1) or off (0) for the user. */
    private String alert(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        String enable = "0".equals(a.get("ENABLE")) ? "0" : "1";
        boolean member;
        synchronized (protocol) {
            Room room = protocol.rooms.get(roomKey);
            member = room != null && room.members.contains(user(c));
        }
        if (member) protocol.alerts.put(user(c) + "|" + roomKey, enable);
        return "<USER><ALERTROOM RESULT=\"" + (member ? 1 : 0) + "\" ENABLE=\"" + enable + "\" ROOMKEY=\""
                + MessengerServer.esc(roomKey) + "\"/></USER>";
    }

    private static long parseLong(String s) {
        try {
            return s == null || s.isEmpty() ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
