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
 * contact and department lists, the room list, room create (every member is told), members and
 * invite, messages relayed between the members of a room with read marks and typing, favourite
 * users, room history, and files offered in a room (HTTPFILEREQ answered with HTTPFILERES; the
 * upload and the downloads go to {@code /winapp/.../messenger_file.php}; the upload's HTTPFILEFINISH
 * sends the other members HTTPFILEREQ) and saved to the cloud disk. The
 * rooms, statuses and nicknames are the ones {@link HomeRoutes} keeps (which answers status,
 * nickname, leave, favourite room, rename and tag), the push keywords {@link SettingsRoutes}'; the
 * messages and files are kept here. Register it after HomeRoutes: its ROOMCREATE tells every member.
 */
public final class ProtocolRoutes {

    /** One message of a room; a file message has a file key. */
    public static final class Msg {
        public final int number;
        public final String sender;
        public final String clientKey;
        public final long time;
        public final String text;
        public final String emoticon;
        public final Set<String> readers = new LinkedHashSet<String>();
        String fileKey;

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
    private final HomeRoutes home;
    /** The messages of each room, by room key, oldest first. */
    public final Map<String, List<Msg>> messages = new LinkedHashMap<String, List<Msg>>();
    public final Map<String, StoredFile> files = new ConcurrentHashMap<String, StoredFile>();
    private final Map<String, Set<String>> favouriteUsers = new ConcurrentHashMap<String, Set<String>>();
    /** The file keys each user saved to the cloud disk. */
    private final Map<String, Set<String>> cloudDisk = new ConcurrentHashMap<String, Set<String>>();
    private int sequence = 1000;

    private ProtocolRoutes(MessengerServer server) {
        this.server = server;
        this.home = HomeRoutes.of(server);
    }

    /** The protocol state kept for a server (after {@link #register}). */
    public static ProtocolRoutes of(MessengerServer server) {
        return BY_SERVER.get(server);
    }

    public static void register(MessengerServer server) {
        ProtocolRoutes r = new ProtocolRoutes(server);
        BY_SERVER.put(server, r);
        server.addPacketHandler("USERLIST", (c, t, a, x) -> r.userList(c, t));
        server.addPacketHandler("PUREUSERLIST", (c, t, a, x) -> r.userList(c, t));
        server.addPacketHandler("FAVUSERLIST", (c, t, a, x) -> r.userList(c, t));
        server.addPacketHandler("NICKNAMES", (c, t, a, x) -> r.nicknames());
        server.addPacketHandler("USERMODINFO", (c, t, a, x) -> "<USER><USERMODINFO LAST_MODTIME=\"" + System.currentTimeMillis()
                + "\"></USERMODINFO></USER>");
        server.addPacketHandler("TIMECARD", (c, t, a, x) -> "<ALARM><TIMECARD STATUS=\"" + state(c) + "\"/></ALARM>");
        server.addPacketHandler("FAVORITE", r::favourite);
        server.addPacketHandler("ROOMLIST", (c, t, a, x) -> r.roomList(c));
        server.addPacketHandler("ROOMCREATE", r::roomCreate);
        server.addPacketHandler("ROOMONE", (c, t, a, x) -> r.roomOne(a.get("ROOMKEY")));
        server.addPacketHandler("ROOMINVITE", r::roomInvite);
        server.addPacketHandler("MSG", r::message);
        server.addPacketHandler("MSGRESULT", (c, t, a, x) -> null);
        server.addPacketHandler("MSGREAD", r::messageRead);
        server.addPacketHandler("ALLREAD", r::allRead);
        server.addPacketHandler("TYPING", r::typing);
        server.addPacketHandler("GETTALK", r::talk);
        server.addPacketHandler("HTTPFILEREQ", r::fileOffer);
        server.addPacketHandler("MFILESAVE", r::saveToCloud);
        server.addPacketHandler("HTTPFILEFINISH", r::fileUploaded);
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

    private HomeRoutes.Room room(String roomKey) {
        return roomKey == null ? null : home.rooms.get(roomKey);
    }

    private boolean isMember(HomeRoutes.Room room, Connection c) {
        return room != null && room.members.contains(key(c));
    }

    private synchronized List<Msg> messagesOf(String roomKey) {
        return messages.computeIfAbsent(roomKey, k -> new ArrayList<Msg>());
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

    /** The departments, each with its key (D1, D2...) in the order first named. */
    private Map<String, String> departments() {
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for (User u : users()) {
            String d = department(u);
            if (!keys.containsKey(d)) keys.put(d, "D" + (keys.size() + 1));
        }
        return keys;
    }

    private static String department(User u) {
        return "Sales";
    }

    private String nickname(User u) {
        String n = home.nickname.get(u.userKey);
        return n == null ? u.name : n;
    }

    /**
     * The organisation: one DIR a department and one ITEM a user (PUREUSERLIST, USERLIST), the
     * user's favourites as ITEMFAV (FAVUSERLIST, USERLIST); USERLIST comes in one page and names
     * the user's own department.
     */
    private String userList(Connection c, String tag) {
        Map<String, String> depts = departments();
        StringBuilder b = new StringBuilder("<USER><" + tag + " RESULT=\"1\"" + ("USERLIST".equals(tag) ? " CUR=\"1\" TOTAL=\"1\"" : "") + ">");
        if (!"FAVUSERLIST".equals(tag)) {
            for (Map.Entry<String, String> d : depts.entrySet()) {
                b.append("<DIR KEY=\"").append(d.getValue()).append("\" NAME=\"").append(esc(d.getKey()))
                        .append("\" SHORTNAME=\"").append(esc(d.getKey())).append("\" LONGNAME=\"").append(esc(d.getKey()))
                        .append("\" PKEY=\"0\"/>");
            }
        }
        Set<String> favs = favouriteUsers.getOrDefault(key(c), new LinkedHashSet<String>());
        for (String item : "FAVUSERLIST".equals(tag) ? new String[]{"ITEMFAV"} : "USERLIST".equals(tag)
                ? new String[]{"ITEM", "ITEMFAV"} : new String[]{"ITEM"}) {
            int order = 0;
            for (User u : users()) {
                order++;
                if (item.equals("ITEMFAV") && !favs.contains(u.userKey)) continue;
                b.append("<").append(item).append(" KEY=\"").append(esc(u.userKey))
                        .append("\" NAME=\"").append(esc(u.name)).append("\" NICKNAME=\"").append(esc(nickname(u)))
                        .append("\" SHORTNAME=\"").append(esc(u.name)).append("\" LONGNAME=\"").append(esc(u.name))
                        .append("\" PKEY=\"").append(depts.get(department(u))).append("\" ORDER=\"").append(order)
                        .append("\" EMAIL=\"").append(esc(u.id)).append("@example.org\" STATUS=\"")
                        .append(server.isLoggedIn(u.userKey) ? home.statusOf(u.userKey) : 0)
                        .append("\" POSITION=\"\" PHONE=\"\" MOBILEPHONE=\"\" SEX=\"1\" PHOTOTIME=\"0\"/>");
            }
        }
        User me = c.getUser();
        if ("USERLIST".equals(tag) && me != null) {
            b.append("<DEPT><MYDEPT KEY=\"").append(depts.get(department(me))).append("\"/></DEPT>");
        }
        return b.append("</").append(tag).append("></USER>").toString();
    }

    private String nicknames() {
        StringBuilder b = new StringBuilder("<USER><NICKNAMES>");
        for (Map.Entry<String, String> e : new TreeMap<String, String>(home.nickname).entrySet()) {
            b.append("<USER KEY=\"").append(esc(e.getKey())).append("\">").append(esc(e.getValue())).append("</USER>");
        }
        return b.append("</NICKNAMES></USER>").toString();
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

    // ---- rooms ----

    /** The rooms of the user with their last message, the user's unread count, private name, tag and mark. */
    private String roomList(Connection c) {
        String me = key(c);
        StringBuilder b = new StringBuilder("<CHAT><ROOMLIST OLDROOMTIME=\"0\">");
        for (HomeRoutes.Room room : home.roomsOf(me)) {
            List<Msg> msgs = messagesOf(room.key);
            Msg last;
            synchronized (this) {
                last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
            }
            int unread = room.unread.getOrDefault(me, 0);
            b.append("<ROOM ROOMKEY=\"").append(esc(room.key)).append("\" NAME=\"").append(esc(room.name))
                    .append("\" USERS=\"").append(esc(String.join(",", room.members)))
                    .append("\" LAST_MESSAGE_NUMBER=\"").append(last == null ? "" : String.valueOf(last.number))
                    .append("\" SENDERKEY=\"").append(last == null ? "" : esc(last.sender))
                    .append("\" LASTTIME=\"").append(last == null ? "" : String.valueOf(last.time))
                    .append("\" MSG=\"").append(last == null ? "" : esc(last.text))
                    .append("\" IREAD=\"").append(unread == 0 ? 1 : 0).append("\" UNREAD=\"").append(unread)
                    .append("\" PRIVATEALIAS=\"").append(esc(room.alias.getOrDefault(me, "")))
                    .append("\" TAG=\"").append(esc(room.tag.getOrDefault(me, "")))
                    .append("\" FAVORITEROOM=\"").append(Boolean.TRUE.equals(room.favourite.get(me)) ? 1 : 0)
                    .append("\" TYPE=\"").append(room.members.size() > 2 ? 1 : 0).append("\" ALERTROOM=\"1\"/>");
        }
        return b.append("</ROOMLIST></CHAT>").toString();
    }

    /**
     * Makes a room of the sender and the users named and tells every member (the maker in the
     * answer); an unknown user is refused with RESULT -1.
     */
    private String roomCreate(Connection c, String tag, Map<String, String> a, String xml) {
        List<String> who = new ArrayList<String>();
        who.add(key(c));
        for (Element e : children(xml, "ROOM")) {
            if (!who.contains(e.getAttribute("WHO"))) who.add(e.getAttribute("WHO"));
        }
        String name = a.getOrDefault("TAG", "");
        String alias = a.getOrDefault("ALIAS", "");
        for (String m : who) {
            if (userByKey(m) == null) {
                return "<CHAT><ROOMCREATE RESULT=\"-1\" TAG=\"" + esc(name) + "\"></ROOMCREATE></CHAT>";
            }
        }
        if (who.size() < 2) return "<CHAT><ROOMCREATE RESULT=\"0\" TAG=\"" + esc(name) + "\"></ROOMCREATE></CHAT>";
        HomeRoutes.Room room = home.addRoom(name, who.toArray(new String[0]));
        if (!alias.isEmpty()) room.alias.put(key(c), alias);
        String body = "<CHAT><ROOMCREATE RESULT=\"1\" ROOMKEY=\"" + esc(room.key) + "\" TAG=\"" + esc(name) + "\" TYPE=\""
                + (who.size() > 2 ? 1 : 0) + "\" ALIAS=\"";
        for (String m : who) {
            if (!m.equals(key(c))) server.sendTo(m, body + "\"></ROOMCREATE></CHAT>");
        }
        return body + esc(alias) + "\"></ROOMCREATE></CHAT>";
    }

    private String roomOne(String roomKey) {
        HomeRoutes.Room room = room(roomKey);
        if (room == null) return null;
        StringBuilder b = new StringBuilder("<CHAT><ROOMONE ROOMKEY=\"" + esc(room.key) + "\" ALIAS=\"\" TYPE=\""
                + (room.members.size() > 2 ? 1 : 0) + "\">");
        for (String m : room.members) {
            User u = userByKey(m);
            b.append("<ROOM WHO=\"").append(esc(m)).append("\" NAME=\"").append(esc(u == null ? m : nickname(u))).append("\"/>");
        }
        return b.append("</ROOMONE></CHAT>").toString();
    }

    /** Adds the users to the room; every member, the new ones too, is told who invited them. */
    private String roomInvite(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        HomeRoutes.Room room = room(roomKey);
        if (!isMember(room, c)) {
            return "<CHAT><ROOMINVITE RESULT=\"-1\" ROOMKEY=\"" + esc(roomKey) + "\"></ROOMINVITE></CHAT>";
        }
        for (Element e : children(xml, "ROOM")) {
            String who = e.getAttribute("WHO");
            if (userByKey(who) != null && !room.members.contains(who)) {
                room.members.add(who);
                room.unread.put(who, 0);
            }
        }
        toMembers(room, "<CHAT><ROOMINVITE RESULT=\"1\" ROOMKEY=\"" + esc(roomKey) + "\" INVITER=\"" + esc(key(c)) + "\" TIME=\""
                + System.currentTimeMillis() + "\"></ROOMINVITE></CHAT>", null);
        return null;
    }

    private void toMembers(HomeRoutes.Room room, String body, String except) {
        for (String m : room.members) {
            if (!m.equals(except)) server.sendTo(m, body);
        }
    }

    // ---- messages ----

    /** Numbers and keeps a member's message, counts it unread for the others and sends it to every member. */
    private String message(Connection c, String tag, Map<String, String> a, String xml) {
        HomeRoutes.Room room = room(a.get("ROOMKEY"));
        if (!isMember(room, c)) return null;
        Msg msg = add(room, key(c), a.getOrDefault("CLIENTKEY", ""), text(xml), a.getOrDefault("EMOTICON", ""));
        toMembers(room, "<CHAT><MSG ROOMKEY=\"" + esc(room.key) + "\" USERKEY=\"" + esc(msg.sender) + "\" NUMBER=\"" + msg.number
                + "\" TIME=\"" + msg.time + "\" CLIENTKEY=\"" + esc(msg.clientKey) + "\" EMOTICON=\"" + esc(msg.emoticon)
                + "\" FAILED=\"\">" + esc(msg.text) + "</MSG></CHAT>", null);
        return null;
    }

    private Msg add(HomeRoutes.Room room, String sender, String clientKey, String text, String emoticon) {
        List<Msg> msgs = messagesOf(room.key);
        Msg msg;
        synchronized (this) {
            msg = new Msg(msgs.size() + 1, sender, clientKey, System.currentTimeMillis(), text, emoticon);
            msgs.add(msg);
        }
        for (String m : room.members) {
            if (!m.equals(sender)) room.unread.merge(m, 1, Integer::sum);
        }
        return msg;
    }

    /** Marks the room's messages read by the user (all, or the one numbered); returns the room's unread count left. */
    private synchronized void read(HomeRoutes.Room room, String userKey, String number) {
        int unread = 0;
        for (Msg m : messagesOf(room.key)) {
            if (number == null || String.valueOf(m.number).equals(number)) m.readers.add(userKey);
            if (!m.sender.equals(userKey) && !m.readers.contains(userKey)) unread++;
        }
        room.unread.put(userKey, unread);
    }

    /** A member read one message: kept, and told to every member. */
    private String messageRead(Connection c, String tag, Map<String, String> a, String xml) {
        HomeRoutes.Room room = room(a.get("ROOMKEY"));
        if (!isMember(room, c)) return null;
        String number = a.getOrDefault("MESSAGE_NUMBER", "");
        read(room, key(c), number);
        toMembers(room, "<CHAT><MSGREAD RESULT=\"1\" ROOMKEY=\"" + esc(room.key) + "\" MESSAGE_NUMBER=\"" + esc(number)
                + "\" USERKEY=\"" + esc(key(c)) + "\"></MSGREAD></CHAT>", null);
        return null;
    }

    /** A member read the whole room: kept, and told to every member with the time of the mark. */
    private String allRead(Connection c, String tag, Map<String, String> a, String xml) {
        HomeRoutes.Room room = room(a.get("ROOMKEY"));
        if (!isMember(room, c)) return null;
        read(room, key(c), null);
        toMembers(room, "<CHAT><ALLREAD RESULT=\"1\" ROOMKEY=\"" + esc(room.key) + "\" USERKEY=\"" + esc(key(c)) + "\" TIMESTAMP=\""
                + System.currentTimeMillis() + "\"></ALLREAD></CHAT>", null);
        return null;
    }

    /** Typing is told to the other members. */
    private String typing(Connection c, String tag, Map<String, String> a, String xml) {
        HomeRoutes.Room room = room(a.get("ROOMKEY"));
        if (!isMember(room, c)) return null;
        toMembers(room, "<CHAT><TYPING ROOMKEY=\"" + esc(room.key) + "\" USERKEY=\"" + esc(key(c)) + "\" NICKNAME=\""
                + esc(a.get("NICKNAME")) + "\" STATUS=\"" + esc(a.getOrDefault("STATUS", "0")) + "\"></TYPING></CHAT>", key(c));
        return null;
    }

    /** The room's text messages before FROM_MESSAGE_NUMBER (all when 0 or empty), at most COUNT, oldest first. */
    private synchronized String talk(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        HomeRoutes.Room room = room(roomKey);
        List<Msg> talks = new ArrayList<Msg>();
        if (isMember(room, c)) {
            int from = parseInt(a.get("FROM_MESSAGE_NUMBER"));
            for (Msg m : messagesOf(roomKey)) {
                if ((from <= 0 || m.number < from) && m.fileKey == null) talks.add(m);
            }
            int count = parseInt(a.get("COUNT"));
            if (count > 0 && talks.size() > count) talks = talks.subList(talks.size() - count, talks.size());
        }
        StringBuilder b = new StringBuilder("<CHAT><GETTALK ROOMKEY=\"" + esc(roomKey) + "\" CLIENTKEY=\"" + esc(a.get("CLIENTKEY"))
                + "\" TALKCOUNT=\"" + talks.size() + "\">");
        for (Msg m : talks) {
            Set<String> unread = new LinkedHashSet<String>(room.members);
            unread.removeAll(m.readers);
            unread.remove(m.sender);
            b.append("<TALK USERKEY=\"").append(esc(m.sender)).append("\" NUMBER=\"").append(m.number).append("\" TIME=\"")
                    .append(m.time).append("\" CLIENTKEY=\"").append(esc(m.clientKey)).append("\" READED=\"")
                    .append(esc(String.join(",", m.readers))).append("\" UNREADED=\"").append(esc(String.join(",", unread)))
                    .append("\" EMOTICON=\"").append(esc(m.emoticon)).append("\">").append(esc(m.text)).append("</TALK>");
        }
        return b.append("</GETTALK></CHAT>").toString();
    }

    // ---- files ----

    /**
     * A member offers a file in a room: it gets a file key, a message number and the upload answer.
     */
    private String fileOffer(Connection c, String tag, Map<String, String> a, String xml) {
        String roomKey = a.getOrDefault("ROOMKEY", "");
        HomeRoutes.Room room = room(roomKey);
        if (!isMember(room, c)) {
            return "<FILE><HTTPFILERES RESULT=\"-1\" ROOMKEY=\"" + esc(roomKey) + "\" CLIENTKEY=\"" + esc(a.get("CLIENTKEY"))
                    + "\"></HTTPFILERES></FILE>";
        }
        StoredFile f;
        synchronized (this) {
            f = new StoredFile("F" + (++sequence), roomKey, a.getOrDefault("NAME", "file"), a.getOrDefault("FILETYPE", ""),
                    parseLong(a.get("SIZE")), key(c));
        }
        files.put(f.key, f);
        Msg msg = add(room, key(c), a.getOrDefault("CLIENTKEY", ""), f.name, "");
        msg.fileKey = f.key;
        User u = c.getUser();
        return "<FILE><HTTPFILERES RESULT=\"1\" TIME=\"" + msg.time + "\" STORAGEPATH=\"" + esc(u == null ? "" : nickname(u))
                + "\" NUMBER=\"" + msg.number + "\" SIZE=\"" + f.size + "\" ROOMKEY=\"" + esc(roomKey) + "\" PATH=\""
                + esc(a.get("PATH")) + "\" NAME=\"" + esc(f.name) + "\" FILEKEY=\"" + f.key + "\" RECVER=\"" + esc(a.get("RECVER"))
                + "\" SERVERFILENAME=\"" + f.key + "\" CLIENTKEY=\"" + esc(msg.clientKey) + "\"></HTTPFILERES></FILE>";
    }

    private synchronized Msg fileMessage(String roomKey, String fileKey, String number) {
        for (Msg m : messagesOf(roomKey)) {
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
        Msg msg = f == null ? null : fileMessage(f.roomKey, f.key, null);
        HomeRoutes.Room room = f == null ? null : room(f.roomKey);
        if (msg == null || room == null || f.data == null || !f.sender.equals(key(c))) {
            return "<FILE><HTTPFILEFINISH RESULT=\"-1\" FILEKEY=\"" + esc(a.get("FILEKEY")) + "\" NUMBER=\"" + esc(a.get("NUMBER"))
                    + "\" ROOMKEY=\"" + esc(a.get("ROOMKEY")) + "\"></HTTPFILEFINISH></FILE>";
        }
        String common = " FILEKEY=\"" + f.key + "\" HOSTNAME=\"" + esc(server.getDomain()) + "\" NUMBER=\"" + msg.number
                + "\" ROOMKEY=\"" + esc(f.roomKey) + "\" SERVERFILENAME=\"" + f.key + "\" SERVERPATH=\"/files\"";
        toMembers(room, "<FILE><HTTPFILEREQ CLOUDDISK=\"1\"" + common + " FILETYPE=\"" + esc(f.type) + "\" NAME=\""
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
        HomeRoutes.Room room = room(roomKey);
        Msg msg = isMember(room, c) ? fileMessage(roomKey, null, number) : null;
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
        String mode = header(exchange, "MODE");
        if ("get".equals(mode)) {
            StoredFile f = files.get(String.valueOf(header(exchange, "SERVERFILENAME")));
            HomeRoutes.Room room = f == null ? null : room(f.roomKey);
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
