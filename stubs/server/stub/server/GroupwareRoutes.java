// Stand-in for the company's servers, used by the tests: groupware HTTP services (board, whisper, cloud disk); not the real servers.
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company's groupware HTTP services (board, whisper, cloud disk), for tests: not
 * the real servers. It keeps posts, comments, files, whispers and cloud disk folders in memory and
 * answers in the formats the app's requests parse: the board in XML, whisper and the web disk in
 * JSON, the cloud disk listing in XML. Register with {@code GroupwareRoutes.register(server)}.
 */
public final class GroupwareRoutes {

    static final class Post {
        String itemKey, roomKey, userKey, kind, regTime, content;
        final List<String> fileKeys = new CopyOnWriteArrayList<>();
        final List<Comment> comments = new CopyOnWriteArrayList<>();
        /** User keys of those who opened the post (boardreadsave). */
        final java.util.Set<String> readBy = ConcurrentHashMap.newKeySet();
    }

    static final class Comment {
        String commentKey, userKey, regTime, content;
    }

    static final class StoredFile {
        String key, name;
        byte[] data;
        boolean image;
    }

    static final class Whisper {
        String no, cn = "1", memo, time;
        MessengerServer.User from;
        List<MessengerServer.User> to;
        StoredFile file;
        final java.util.Set<String> readBy = ConcurrentHashMap.newKeySet(), deletedBy = ConcurrentHashMap.newKeySet();
    }

    static final class CloudEntry {
        String key, parent, name, time;
        boolean dir;
        long size;
        byte[] data;
    }

    private final Map<String, Post> posts = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final List<Whisper> whispers = new CopyOnWriteArrayList<>();
    private final List<CloudEntry> cloud = new CopyOnWriteArrayList<>();
    private final MessengerServer server;
    /** Groupware session key -> account name (the user's id), handed out by messenger_token. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final AtomicLong counter = new AtomicLong(1000);

    private static final Map<MessengerServer, GroupwareRoutes> REGISTERED = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private GroupwareRoutes(MessengerServer server) {
        this.server = server;
    }

    /** The routes registered on the server (their data), or null. */
    public static GroupwareRoutes of(MessengerServer server) {
        return REGISTERED.get(server);
    }

    /** Adds the groupware routes to the server; returns the routes object (its data is readable by tests). */
    public static GroupwareRoutes register(MessengerServer server) {
        GroupwareRoutes r = new GroupwareRoutes(server);
        REGISTERED.put(server, r);
        // the rooms' boards are on (server.xml's later chatboard element wins)
        server.addServerXml("<chatboard>1</chatboard>");
        String b = "/ngw/messenger/messenger_board/";
        server.addRoute(b + "board_list", ex -> r.boardList(ex));
        server.addRoute(b + "board_in", ex -> r.boardSave(ex));
        server.addRoute(b + "board_del", ex -> r.boardDelete(ex));
        server.addRoute(b + "boardcomment_list", ex -> r.boardDetail(ex));
        server.addRoute(b + "boardcomment_in", ex -> r.commentSave(ex));
        server.addRoute(b + "boardcomment_del", ex -> r.commentDelete(ex));
        server.addRoute(b + "boardfiledel", ex -> r.fileDelete(ex));
        server.addRoute(b + "boardreadsave", ex -> r.boardRead(ex));
        server.addRoute(b + "boardgetnewboard", ex -> r.newBoards(ex));
        server.addRoute(b + "fileupload", ex -> r.fileUpload(ex));
        server.addRoute(b + "filedownload/", ex -> r.fileDownload(ex, last(ex)));
        server.addRoute("/ngw/common/messenger_token", ex -> r.token(ex));
        server.addRoute("/ngw/common/webdisk_save", ex -> r.webdiskSave(ex));
        server.addRoute("/ngw/whisper/main/list", ex -> r.whisperList(ex));
        server.addRoute("/ngw/whisper/main/view", ex -> r.whisperView(ex));
        server.addRoute("/ngw/whisper/main/insert", ex -> r.whisperInsert(ex));
        server.addRoute("/ngw/whisper/main/delete", ex -> r.whisperDelete(ex));
        server.addRoute("/ngw/whisper/main/download/", ex -> r.whisperDownload(ex));
        server.addRoute("/cgi-bin/cloudXml.cgi", ex -> r.cloudList(ex));
        server.addRoute("/cgi-bin/cloudFile.cgi", ex -> r.cloudFile(ex));
        server.addRoute("/ngw/org/user/passwd", ex -> r.changePassword(ex));
        return r;
    }

    /** Stores a post (by another user of the room) with optional attachments: name -> bytes. */
    public String addPost(String roomKey, String userKey, String kind, String content, Map<String, byte[]> attachments) {
        Post p = new Post();
        p.itemKey = "B" + counter.incrementAndGet();
        p.roomKey = roomKey;
        p.userKey = userKey;
        p.kind = kind;
        p.content = content;
        p.regTime = now();
        if (attachments != null) {
            for (Map.Entry<String, byte[]> e : attachments.entrySet()) {
                StoredFile f = new StoredFile();
                f.key = "K" + counter.incrementAndGet();
                f.name = e.getKey();
                f.data = e.getValue();
                f.image = e.getKey().matches("(?i).*\\.(png|jpe?g|gif)");
                files.put(f.key, f);
                p.fileKeys.add(f.key);
            }
        }
        synchronized (posts) {
            posts.put(p.itemKey, p);
        }
        return p.itemKey;
    }

    /** Adds a comment to a stored post. */
    public void addComment(String itemKey, String userKey, String content) {
        Comment c = new Comment();
        c.commentKey = "C" + counter.incrementAndGet();
        c.userKey = userKey;
        c.content = content;
        c.regTime = now();
        posts.get(itemKey).comments.add(c);
    }

    /** The room's posts, oldest first, each as "content [comment|comment]" (files not shown). */
    public List<String> postsOf(String roomKey) {
        List<String> out = new ArrayList<>();
        synchronized (posts) {
            for (Post p : posts.values()) {
                if (!p.roomKey.equals(roomKey)) continue;
                List<String> comments = new ArrayList<>();
                for (Comment c : p.comments) comments.add(c.content);
                out.add(p.content + " [" + String.join("|", comments) + "]");
            }
        }
        return out;
    }

    /** The user keys of those who have opened the post. */
    public List<String> readersOf(String itemKey) {
        Post p;
        synchronized (posts) {
            p = posts.get(itemKey);
        }
        return p == null ? new ArrayList<>() : new ArrayList<>(p.readBy);
    }

    // ---- board ----

    private void boardList(HttpExchange ex) throws IOException {
        String body = body(ex);
        String room = tag(body, "ROOMKEY"), before = tag(body, "REGTIME");
        String type = ex.getRequestHeaders().getFirst("List-Type");
        int max = parseInt(tag(body, "BOARD_COUNT"), 20);
        List<Post> page = new ArrayList<>();
        synchronized (posts) {
            List<Post> all = new ArrayList<>(posts.values());
            for (int i = all.size() - 1; i >= 0 && page.size() < max; i--) {
                Post p = all.get(i);
                if (!p.roomKey.equals(room) || (before.length() > 0 && p.regTime.compareTo(before) >= 0)) continue;
                if ("NOTI".equals(type) && !"1".equals(p.kind)) continue;
                if (("IMAGE".equals(type) || "FILE".equals(type)) && !hasFiles(p, "IMAGE".equals(type))) continue;
                page.add(p);
            }
        }
        StringBuilder sb = new StringBuilder("<BOARDLIST COUNT=\"" + page.size() + "\">");
        for (Post p : page) {
            sb.append("<ITEM USERKEY=\"").append(a(p.userKey)).append("\" REGTIME=\"").append(p.regTime)
                    .append("\" KIND=\"").append(a(p.kind)).append("\" ITEMKEY=\"").append(p.itemKey)
                    .append("\" COMMENTCOUNT=\"").append(p.comments.size()).append("\" CN=\"1\" FILEKEYS=\"")
                    .append(a(String.join("|", p.fileKeys))).append("\"><CONTENT>").append(t(p.content)).append("</CONTENT>");
            sb.append("<ATTACHMENTS>");
            for (String key : p.fileKeys) {
                StoredFile f = files.get(key);
                if (f != null) sb.append(fileItem(f, false));
            }
            sb.append("</ATTACHMENTS></ITEM>");
        }
        xml(ex, sb.append("</BOARDLIST>").toString());
    }

    private boolean hasFiles(Post p, boolean images) {
        for (String key : p.fileKeys) {
            StoredFile f = files.get(key);
            if (f != null && f.image == images) return true;
        }
        return false;
    }

    private void boardSave(HttpExchange ex) throws IOException {
        String body = body(ex);
        Post p;
        synchronized (posts) {
            String key = tag(body, "ITEMKEY");
            p = key.length() > 0 ? posts.get(key) : null;
            if (p == null) {
                p = new Post();
                p.itemKey = key.length() > 0 ? key : "B" + counter.incrementAndGet();
                p.regTime = now();
                posts.put(p.itemKey, p);
            }
            p.roomKey = tag(body, "ROOMKEY");
            p.userKey = tag(body, "USERKEY");
            p.kind = tag(body, "KIND");
            p.content = unescape(tag(body, "CONTENT"));
            p.fileKeys.clear();
            for (String k : tag(body, "FILEKEYS").split("\\|")) if (k.length() > 0) p.fileKeys.add(k);
        }
        xml(ex, "<SAVEBOARD RESULT=\"1\" BOARDKEY=\"" + p.itemKey + "\" REGTIME=\"" + p.regTime + "\"/>");
    }

    /** Marks the post read by the user of the request (Authorization: api_key=AUTHKEY of their login). */
    private void boardRead(HttpExchange ex) throws IOException {
        String body = body(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        MessengerServer.User reader = null;
        for (MessengerServer.User u : server.getUsers()) {
            if (u.authKey != null && ("api_key=" + u.authKey).equals(auth)) reader = u;
        }
        Post p;
        synchronized (posts) {
            p = posts.get(tag(body, "ITEMKEY"));
        }
        boolean done = reader != null && p != null && p.roomKey.equals(tag(body, "ROOMKEY"));
        if (done) p.readBy.add(reader.userKey);
        xml(ex, "<READBOARD RESULT=\"" + (done ? 1 : 0) + "\"/>");
    }

    private void boardDelete(HttpExchange ex) throws IOException {
        String body = body(ex);
        Post removed;
        synchronized (posts) {
            Post p = posts.get(tag(body, "ITEMKEY"));
            removed = p != null && p.userKey.equals(tag(body, "USERKEY")) ? posts.remove(p.itemKey) : null;
        }
        xml(ex, "<BOARDDELETE RESULT=\"" + (removed != null ? 1 : 0) + "\"/>");
    }

    private void boardDetail(HttpExchange ex) throws IOException {
        String body = body(ex);
        Post p;
        synchronized (posts) {
            p = posts.get(tag(body, "ITEMKEY"));
        }
        if (p == null) {
            xml(ex, "<BOARDDATA/>");
            return;
        }
        StringBuilder sb = new StringBuilder("<XML><BOARDDATA USERKEY=\"" + a(p.userKey) + "\" KIND=\"" + a(p.kind)
                + "\" REGTIME=\"" + p.regTime + "\" COMMENTCOUNT=\"" + p.comments.size() + "\">" + t(p.content) + "</BOARDDATA>");
        sb.append("<BOARDCOMMENTLIST COUNT=\"").append(p.comments.size()).append("\">");
        for (Comment c : p.comments) {
            sb.append("<ITEM USERKEY=\"").append(a(c.userKey)).append("\" REGTIME=\"").append(c.regTime)
                    .append("\" COMMENTKEY=\"").append(c.commentKey).append("\">").append(t(c.content)).append("</ITEM>");
        }
        sb.append("</BOARDCOMMENTLIST><BOARDFILELIST COUNT=\"").append(p.fileKeys.size()).append("\">");
        for (String key : p.fileKeys) {
            StoredFile f = files.get(key);
            if (f != null) sb.append(fileItem(f, true));
        }
        xml(ex, sb.append("</BOARDFILELIST></XML>").toString());
    }

    private void commentSave(HttpExchange ex) throws IOException {
        String body = body(ex);
        Post p;
        synchronized (posts) {
            p = posts.get(tag(body, "MAIN_NO"));
        }
        if (p == null) {
            xml(ex, "<SAVEBOARD_COMMENT RESULT=\"0\"/>");
            return;
        }
        String key = tag(body, "COMMENTKEY");
        Comment c = null;
        for (Comment existing : p.comments) if (existing.commentKey.equals(key)) c = existing;
        if (c == null) {
            c = new Comment();
            c.commentKey = "C" + counter.incrementAndGet();
            c.regTime = now();
            p.comments.add(c);
        }
        c.userKey = tag(body, "USERKEY");
        c.content = unescape(tag(body, "CONTENT"));
        xml(ex, "<SAVEBOARD_COMMENT RESULT=\"1\"/>");
    }

    private void commentDelete(HttpExchange ex) throws IOException {
        String body = body(ex);
        Post p;
        synchronized (posts) {
            p = posts.get(tag(body, "MAIN_NO"));
        }
        boolean done = false;
        if (p != null) {
            for (Comment c : p.comments) {
                if (c.commentKey.equals(tag(body, "COMMENTKEY"))) done = p.comments.remove(c);
            }
        }
        xml(ex, "<DELETEBOARD_COMMENT RESULT=\"" + (done ? 1 : 0) + "\"/>");
    }

    private void fileDelete(HttpExchange ex) throws IOException {
        String key = tag(body(ex), "FILEKEY");
        boolean done = files.remove(key) != null;
        synchronized (posts) {
            for (Post p : posts.values()) p.fileKeys.remove(key);
        }
        xml(ex, "<BOARDFILEDELETE RESULT=\"" + (done ? 1 : 0) + "\"/>");
    }

    private void newBoards(HttpExchange ex) throws IOException {
        String room = tag(body(ex), "ROOMKEY");
        StringBuilder sb = new StringBuilder("<XML>");
        synchronized (posts) {
            for (Post p : posts.values()) {
                if (room.length() > 0 && !room.contains(p.roomKey)) continue;
                sb.append("<NEWBOARD ITEMKEY=\"").append(p.itemKey).append("\" USERKEY=\"").append(a(p.userKey))
                        .append("\" KIND=\"").append(a(p.kind)).append("\" REGTIME=\"").append(p.regTime).append("\"/>");
            }
        }
        xml(ex, sb.append("</XML>").toString());
    }

    /** The board's attachment upload: one multipart file, answered in JSON with its new key. */
    private void fileUpload(HttpExchange ex) throws IOException {
        Map<String, Object> parts = multipart(ex);
        StoredFile stored = null;
        for (Object v : parts.values()) {
            if (v instanceof StoredFile) stored = (StoredFile) v;
        }
        if (stored == null) {
            json(ex, "{\"XML\":{\"UPLOADFILE\":{\"RESULT\":\"0\",\"FILEKEY\":\"\"}}}");
            return;
        }
        stored.image = "YES".equals(ex.getRequestHeaders().getFirst("Type-IsImage"));
        files.put(stored.key, stored);
        json(ex, "{\"XML\":{\"UPLOADFILE\":{\"RESULT\":\"1\",\"FILEKEY\":\"" + stored.key + "\"}}}");
    }

    private void fileDownload(HttpExchange ex, String key) throws IOException {
        StoredFile f = files.get(key);
        if (f == null) {
            MessengerServer.reply(ex, 404, "text/plain", "no such file");
            return;
        }
        bytes(ex, f.data);
    }

    private static String fileItem(StoredFile f, boolean withText) {
        return "<ITEM FILEKEY=\"" + f.key + "\" FILENAME=\"" + a(f.name) + "\" FILESIZE=\"" + f.data.length
                + "\" BIMAGE=\"" + (f.image ? 1 : 0) + "\"" + (withText ? "></ITEM>" : "/>");
    }

    // ---- groupware session, web disk ----

    /** Trades the messenger login's auth key for a groupware session: account name (the user's id) and key. */
    private void token(HttpExchange ex) throws IOException {
        String loginKey = query(ex).getOrDefault("login_key", "");
        MessengerServer.User user = null;
        for (MessengerServer.User u : server.getUsers()) {
            if (!loginKey.isEmpty() && loginKey.equals(u.authKey)) user = u;
        }
        if (user == null) {
            json(ex, "{}");
            return;
        }
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, user.id);
        json(ex, "{\"accountName\":\"" + j(user.id) + "\",\"password\":\"" + session + "\"}");
    }

    private void webdiskSave(HttpExchange ex) throws IOException {
        Map<String, String> form = form(body(ex));
        MessengerServer.User me = me(ex);
        Whisper w = findWhisper(form.get("no"));
        if (me == null || w == null || w.file == null || !visible(w, me)) {
            json(ex, "{\"success\":false,\"msg\":\"no such file\"}");
            return;
        }
        CloudEntry e = new CloudEntry();
        e.key = "F" + counter.incrementAndGet();
        e.parent = "0";
        e.name = w.file.name;
        e.size = w.file.data.length;
        e.data = w.file.data;
        e.time = now();
        cloud.add(e);
        json(ex, "{\"success\":true,\"msg\":\"\"}");
    }

    /** Groupware password change: needs a signed-in groupware session, the current password and a non-empty new one. */
    private void changePassword(HttpExchange ex) throws IOException {
        Map<String, String> form = form(body(ex));
        String newPassword = form.getOrDefault("npasswd", "");
        MessengerServer.User user = me(ex);
        if (user == null || newPassword.isEmpty() || !form.getOrDefault("cpasswd", "").equals(user.password)) {
            json(ex, "{\"success\":false,\"msg\":\"\"}");
            return;
        }
        user.password = newPassword;
        json(ex, "{\"success\":true,\"msg\":\"\"}");
    }

    // ---- whisper ----

    private static String cookie(HttpExchange ex, String name) {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        Matcher m = Pattern.compile(name + "=([^;]*)").matcher(cookie == null ? "" : cookie);
        return m.find() ? m.group(1) : "";
    }

    /** The user of the request's groupware session (cookie hmail_key, with MIRARIA_GW its account), or null. */
    private MessengerServer.User me(HttpExchange ex) {
        String account = sessions.get(cookie(ex, "hmail_key"));
        return account != null && account.equals(cookie(ex, "MIRARIA_GW")) ? user(account) : null;
    }

    /** The groupware key the app makes of a user key (GWContactParcel): company number _ user number. */
    static String gwKey(String userKey) {
        String prefix = "", suffix = "";
        try {
            prefix = "" + Integer.parseInt(userKey.substring(0, 3));
        } catch (RuntimeException e) {
            // no number
        }
        try {
            suffix = "" + Integer.parseInt(userKey.substring(3));
        } catch (RuntimeException e) {
            // no number
        }
        return (prefix.isEmpty() ? "0" : prefix) + "_" + suffix;
    }

    private MessengerServer.User user(String id) {
        for (MessengerServer.User u : server.getUsers()) if (u.id.equals(id)) return u;
        return null;
    }

    private MessengerServer.User byGwKey(String key) {
        for (MessengerServer.User u : server.getUsers()) if (gwKey(u.userKey).equals(key)) return u;
        return null;
    }

    /** The other side of a whisper for the user: its sender, or (sent by the user) its first recipient. */
    private static MessengerServer.User other(Whisper w, MessengerServer.User me) {
        return w.from == me ? w.to.get(0) : w.from;
    }

    private static boolean visible(Whisper w, MessengerServer.User me) {
        return !w.deletedBy.contains(me.id) && (w.from == me || w.to.contains(me));
    }

    private static String names(List<MessengerServer.User> users) {
        StringBuilder sb = new StringBuilder();
        for (MessengerServer.User u : users) sb.append(sb.length() > 0 ? "," : "").append(u.name);
        return sb.toString();
    }

    private static void expired(HttpExchange ex) throws IOException {
        json(ex, "{\"success\":false,\"msg\":\"session expired\",\"rows\":[]}");
    }

    /** The user's whispers, newest first (sorttype ASC: oldest first), searched by searchtype in searchtext. */
    private void whisperList(HttpExchange ex) throws IOException {
        Map<String, String> form = form(body(ex));
        MessengerServer.User me = me(ex);
        if (me == null) {
            expired(ex);
            return;
        }
        String search = form.getOrDefault("searchtext", ""), type = form.getOrDefault("searchtype", "all");
        int page = parseInt(form.get("page"), 1), limit = parseInt(form.get("limit"), 20);
        List<Whisper> mine = new ArrayList<>();
        int unread = 0;
        for (Whisper w : whispers) {
            if (!visible(w, me)) continue;
            if (w.from != me && !w.readBy.contains(me.id)) unread++;
            boolean byMemo = w.memo.contains(search), bySender = w.from.name.contains(search), byTo = names(w.to).contains(search);
            if ("whisper".equals(type) ? !byMemo : "sender".equals(type) ? !bySender : "to".equals(type) ? !byTo
                    : !(byMemo || bySender || byTo)) continue;
            mine.add(w);
        }
        if (!"ASC".equals(form.get("sorttype"))) java.util.Collections.reverse(mine);
        StringBuilder rows = new StringBuilder();
        int from = (page - 1) * limit;
        for (int i = from; i < mine.size() && i < from + limit; i++) {
            Whisper w = mine.get(i);
            String[] other = gwKey(other(w, me).userKey).split("_", -1);
            if (rows.length() > 0) rows.append(',');
            rows.append("{\"cn\":\"").append(w.cn).append("\",\"no\":\"").append(w.no).append("\",\"name\":\"").append(j(other(w, me).name))
                    .append("\",\"memo\":\"").append(j(w.memo)).append("\",\"date_timestamp\":\"").append(w.time)
                    .append("\",\"unread\":\"").append(w.from != me && !w.readBy.contains(me.id)).append("\",")
                    .append("\"ucn\":\"").append(other[0]).append("\",\"userno\":\"").append(other[1])
                    .append("\",\"u2u\":\"").append(other[0]).append('_').append(other[1])
                    .append("\",\"unique_id\":\"").append(w.no).append("\"}");
        }
        int maxPage = Math.max(1, (mine.size() + limit - 1) / limit);
        json(ex, "{\"success\":true,\"attr\":{\"unread\":" + unread + ",\"page\":" + page + ",\"total\":" + mine.size() + ",\"maxPage\":" + maxPage
                + "},\"bigdata_enabled\":true,\"rows\":[" + rows + "]}");
    }

    /** The conversation with one user (id: their groupware key, the list's u2u), oldest first; the user has read it now. */
    private void whisperView(HttpExchange ex) throws IOException {
        Map<String, String> form = form(body(ex));
        MessengerServer.User me = me(ex);
        if (me == null) {
            expired(ex);
            return;
        }
        MessengerServer.User with = byGwKey(form.getOrDefault("id", ""));
        int page = parseInt(form.get("page"), 1), limit = parseInt(form.get("limit"), 20);
        List<Whisper> thread = new ArrayList<>();
        for (Whisper w : whispers) {
            if (with != null && visible(w, me) && (w.from == with || w.to.contains(with))) thread.add(w);
        }
        StringBuilder rows = new StringBuilder();
        for (int i = (page - 1) * limit; i >= 0 && i < thread.size() && i < page * limit; i++) {
            Whisper w = thread.get(i);
            w.readBy.add(me.id);
            if (rows.length() > 0) rows.append(',');
            String[] sender = gwKey(w.from.userKey).split("_", -1);
            rows.append("{\"cn\":\"").append(sender[0]).append("\",\"no\":\"").append(w.no).append("\",\"from\":\"").append(sender[1])
                    .append("\",\"name\":\"").append(j(w.from.name)).append("\",\"memo\":\"").append(j(w.memo))
                    .append("\",\"uto\":\"").append(j(names(w.to))).append("\",\"ucn\":\"").append(w.cn)
                    .append("\",\"isme\":").append(w.from == me ? 1 : 0).append(",\"unique_id\":\"").append(w.no)
                    .append("\",\"time\":\"").append(shownTime(w.time)).append("\",\"timestamp\":\"").append(w.time)
                    .append("\",\"sendtime\":\"").append(w.time).append('"');
            if (w.file != null) {
                rows.append(",\"file\":{\"filename\":\"").append(j(w.file.name)).append("\",\"filesize\":\"").append(w.file.data.length)
                        .append("\",\"size\":\"").append(w.file.data.length).append("\",\"file_no\":\"").append(w.no)
                        .append("\",\"file_cn\":\"").append(w.cn).append("\",\"is_photo\":").append(w.file.image).append('}');
            }
            rows.append('}');
        }
        json(ex, "{\"success\":true,\"page\":" + page + ",\"rows\":[" + rows + "]}");
    }

    /** A new whisper (multipart: to = groupware keys joined by commas, memo, files, cloud disk files as webdiskN). */
    private void whisperInsert(HttpExchange ex) throws IOException {
        Map<String, Object> parts = multipart(ex);
        MessengerServer.User me = me(ex);
        if (me == null) {
            expired(ex);
            return;
        }
        Object to = parts.get("to"), memo = parts.get("memo");
        List<MessengerServer.User> recipients = new ArrayList<>();
        for (String key : (to instanceof String ? (String) to : "").split(",")) {
            MessengerServer.User u = byGwKey(key.trim());
            if (u != null && !recipients.contains(u)) recipients.add(u);
        }
        if (recipients.isEmpty()) {
            json(ex, "{\"success\":false,\"msg\":\"no recipient\"}");
            return;
        }
        Whisper w = new Whisper();
        w.no = String.valueOf(counter.incrementAndGet());
        w.from = me;
        w.to = recipients;
        w.memo = memo instanceof String ? (String) memo : "";
        w.time = now();
        for (Map.Entry<String, Object> part : parts.entrySet()) {
            Object v = part.getKey().matches("webdisk\\d+") && part.getValue() instanceof String ? cloudAttachment((String) part.getValue()) : part.getValue();
            if (v instanceof StoredFile) {
                w.file = (StoredFile) v;
                String n = w.file.name.toLowerCase();
                w.file.image = n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".gif");
            }
        }
        whispers.add(w);
        json(ex, "{\"success\":true,\"msg\":\"\",\"no\":\"" + w.no + "\",\"cn\":\"" + w.cn + "\"}");
    }

    /** A webdiskN part, "URL-encoded KEY|name" as the app sends a cloud disk file: that entry's file, or null. */
    private StoredFile cloudAttachment(String value) {
        CloudEntry e = cloudEntry(URLDecoder.decode(value.substring(0, Math.max(value.indexOf('|'), 0)), StandardCharsets.UTF_8));
        if (e == null || e.dir) return null;
        StoredFile f = new StoredFile();
        f.key = "K" + counter.incrementAndGet();
        f.name = e.name;
        f.data = e.data;
        return f;
    }

    /** Deletes a whisper for the user only (the others keep it). */
    private void whisperDelete(HttpExchange ex) throws IOException {
        MessengerServer.User me = me(ex);
        Whisper w = findWhisper(form(body(ex)).get("id"));
        boolean done = me != null && w != null && visible(w, me);
        if (done) w.deletedBy.add(me.id);
        json(ex, "{\"type\":\"delete\",\"success\":\"" + done + "\",\"msg\":\"\"}");
    }

    /** Stores a whisper with an attached file from one user to others (user ids). */
    public void addWhisperWithFile(String fromId, String memo, String fileName, byte[] data, String... toIds) {
        addWhisper(fromId, memo, toIds);
        StoredFile f = new StoredFile();
        f.key = "K" + counter.incrementAndGet();
        f.name = fileName;
        f.data = data;
        whispers.get(whispers.size() - 1).file = f;
    }

    /** Stores a whisper from one user to others (user ids), as if sent from the app. */
    public void addWhisper(String fromId, String memo, String... toIds) {
        Whisper w = new Whisper();
        w.no = String.valueOf(counter.incrementAndGet());
        w.from = user(fromId);
        w.to = new ArrayList<>();
        for (String id : toIds) w.to.add(user(id));
        w.memo = memo;
        w.time = now();
        whispers.add(w);
    }

    /** The whispers the user can see (sent or received, not deleted by them), oldest first, as "memo -> names" and any file as " [name, N bytes]". */
    public List<String> whispersOf(String id) {
        List<String> out = new ArrayList<>();
        for (Whisper w : whispers) {
            if (visible(w, user(id))) out.add(w.memo + " -> " + names(w.to) + (w.file == null ? "" : " [" + w.file.name + ", " + w.file.data.length + " bytes]"));
        }
        return out;
    }

    /** .../download/id/NO/cn/CN/ : the whisper's attached file. */
    private void whisperDownload(HttpExchange ex) throws IOException {
        Matcher m = Pattern.compile("/id/([^/]+)/").matcher(ex.getRequestURI().getPath());
        Whisper w = m.find() ? findWhisper(m.group(1)) : null;
        if (w == null || w.file == null) {
            MessengerServer.reply(ex, 404, "text/plain", "no such file");
            return;
        }
        bytes(ex, w.file.data);
    }

    private Whisper findWhisper(String no) {
        for (Whisper w : whispers) if (w.no.equals(no)) return w;
        return null;
    }

    // ---- cloud disk ----

    /** Adds a folder (data null) or a file with its bytes to the cloud disk under parent ("0": the top); returns its key. */
    public String addCloudEntry(String parent, String name, byte[] data) {
        CloudEntry e = new CloudEntry();
        e.key = (data == null ? "D" : "F") + counter.incrementAndGet();
        e.parent = parent;
        e.name = name;
        e.dir = data == null;
        e.size = data == null ? 0 : data.length;
        e.data = data;
        e.time = now();
        cloud.add(e);
        return e.key;
    }

    /** The names in a cloud disk folder, in order. */
    public List<String> cloudNames(String parent) {
        List<String> out = new ArrayList<>();
        for (CloudEntry e : cloud) if (e.parent.equals(parent)) out.add(e.name);
        return out;
    }

    private void cloudList(HttpExchange ex) throws IOException {
        String body = body(ex);
        if (body.matches("(?s).*<LINK[^>]*MODE=\"ATTACH\".*")) {
            cloudAttach(ex, body);
            return;
        }
        // <DIRKEY OFFSET=".." LIMIT="..">key</DIRKEY>
        Matcher dm = Pattern.compile("<DIRKEY[^>]*>(.*?)</DIRKEY>", Pattern.DOTALL).matcher(body);
        String dir = dm.find() ? dm.group(1).trim() : "";
        if (dir.isEmpty()) dir = "0";
        StringBuilder sb = new StringBuilder("<LIST PRIV=\"rw\">");
        for (CloudEntry e : cloud) {
            if (!dir.equals(e.parent)) continue;
            sb.append(e.dir ? "<DIR" : "<FILE").append(" NAME=\"").append(a(e.name)).append("\" TIME=\"").append(e.time)
                    .append("\" SIZE=\"").append(e.size).append("\" KEY=\"").append(e.key).append("\" PKEY=\"").append(e.parent)
                    .append("\" PRIV=\"rw\"").append(e.dir ? " KIND=\"NORMAL\" SYNC=\"0\"/>" : "/>");
        }
        xml(ex, sb.append("</LIST>").toString());
    }

    /** <LINK MODE="ATTACH"><FILE KEY=".."/>..: each requested file with its path, size, name and download link. */
    private void cloudAttach(HttpExchange ex, String body) throws IOException {
        StringBuilder sb = new StringBuilder("<XML>");
        Matcher fm = Pattern.compile("<FILE KEY=\"([^\"]*)\"").matcher(body);
        while (fm.find()) {
            CloudEntry e = cloudEntry(fm.group(1));
            if (e == null || e.dir) continue;
            sb.append("<FILE KEY=\"").append(a(e.key)).append("\" PATH=\"").append(a(cloudPath(e))).append("\" SIZE=\"").append(e.size)
                    .append("\"><NAME>").append(t(e.name)).append("</NAME><LINK>https://").append(t(ex.getRequestHeaders().getFirst("Host")))
                    .append("/cgi-bin/cloudFile.cgi?KEY=").append(e.key).append("</LINK></FILE>");
        }
        xml(ex, sb.append("</XML>").toString());
    }

    /** The file behind an attach link. */
    private void cloudFile(HttpExchange ex) throws IOException {
        CloudEntry e = cloudEntry(query(ex).getOrDefault("KEY", ""));
        if (e == null || e.dir) {
            MessengerServer.reply(ex, 404, "text/plain", "no such file");
            return;
        }
        bytes(ex, e.data);
    }

    private CloudEntry cloudEntry(String key) {
        for (CloudEntry e : cloud) if (e.key.equals(key)) return e;
        return null;
    }

    /** The entry's path from the top of the disk, e.g. /Documents/report.txt. */
    private String cloudPath(CloudEntry e) {
        CloudEntry parent = cloudEntry(e.parent);
        return (parent == null ? "" : cloudPath(parent)) + "/" + e.name;
    }

    // ---- helpers ----

    private static String now() {
        return String.valueOf(System.currentTimeMillis() / 1000L);
    }

    /** Epoch seconds as the whisper conversation shows them (its date headers and message times). */
    private static String shownTime(String seconds) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.ENGLISH).format(new java.util.Date(Long.parseLong(seconds) * 1000L));
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static String last(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : "";
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** Escapes a value for an XML attribute. */
    private static String a(String s) {
        return t(s).replace("\"", "&quot;");
    }

    /** Escapes XML text. */
    private static String t(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Escapes a JSON string value. */
    private static String j(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.toString();
    }

    private static byte[] raw(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(raw(ex), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return form(q == null ? "" : q);
    }

    /** Text fields become Strings, file fields StoredFiles (with a new key). */
    private Map<String, Object> multipart(HttpExchange ex) throws IOException {
        Map<String, Object> parts = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] data = raw(ex);
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
        if (!bm.find()) return parts;
        String all = new String(data, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + Pattern.quote(bm.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (file.find()) {
                StoredFile f = new StoredFile();
                f.key = "K" + counter.incrementAndGet();
                f.name = URLDecoder.decode(file.group(1), StandardCharsets.UTF_8);
                f.data = bytes;
                parts.put(name.group(1), f);
            } else {
                parts.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
            }
        }
        return parts;
    }

    private static void xml(HttpExchange ex, String body) throws IOException {
        MessengerServer.reply(ex, 200, "application/xml; charset=utf-8", body);
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        MessengerServer.reply(ex, 200, "application/json; charset=utf-8", body);
    }

    private static void bytes(HttpExchange ex, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
