// Stand-in for the company's servers, used by the tests: fire-service and message-history HTTP services; not the real servers.
package stub.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the company's fire-service and message-history HTTP services, for tests: not the
 * real servers. It keeps patient reports and their photos, each user's patient settings per room, the SOP
 * category tree and its files, dispatch alarms and the searchable message history in memory, and
 * answers in the JSON the app's requests parse. A login key that is not the AUTHKEY of a user's last
 * login, or was ended with {@link #expireSession}, gets an expired-session answer
 * ({@code success:false}); the map pages also take the DEVICEID of the login as their key. Register with
 * {@code Fire119Routes.register(server)}.
 */
public final class Fire119Routes {

    /** A message of the searchable history. */
    public static final class Message {
        public final String uuid, roomKey, chatType, alias, users, userKey, name, text;
        public final long time;
        public final String fileName;
        public final long fileSize;

        Message(String uuid, String roomKey, String chatType, String alias, String users, String userKey,
                String name, String text, long time, String fileName, long fileSize) {
            this.uuid = uuid;
            this.roomKey = roomKey;
            this.chatType = chatType;
            this.alias = alias;
            this.users = users;
            this.userKey = userKey;
            this.name = name;
            this.text = text;
            this.time = time;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

    static final class SopEntry {
        String id, parent, name, type, time;
        byte[] data;
        boolean photo;
    }

    private final Gson gson = new Gson();
    private final AtomicLong counter = new AtomicLong(5000);
    private final Set<String> expired = ConcurrentHashMap.newKeySet();
    private final List<Map<String, Object>> patients = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> photos = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> settings = new ConcurrentHashMap<>();
    private final List<SopEntry> sop = new CopyOnWriteArrayList<>();
    /** Each SOP preview asked for, as scheme://host/path (the address carries the login key). */
    public final List<String> sopReviews = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> alarms = new CopyOnWriteArrayList<>();
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    private static final Map<MessengerServer, Fire119Routes> ALL = Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private final MessengerServer server;

    private Fire119Routes(MessengerServer server) {
        this.server = server;
    }

    /** The fire-service data the stand-in keeps for a server (for tests), registered or not. */
    public static Fire119Routes of(MessengerServer server) {
        Fire119Routes r = ALL.get(server);
        return r != null ? r : register(server);
    }

    /** Adds the fire-service and history routes to the server; returns the routes object (its data is for tests). */
    public static Fire119Routes register(MessengerServer server) {
        Fire119Routes r = new Fire119Routes(server);
        ALL.put(server, r);
        String p = "/ngw/fireman/patient_new/";
        server.addRoute(p + "patient_list", r::patientList);
        server.addRoute(p + "patient_transfer_setting", r::saveSetting);
        server.addRoute(p + "patient", r::patient);
        server.addRoute(p + "upload_file", r::uploadPhotos);
        server.addRoute(p + "photo/", r::photo);
        server.addRoute(p + "user_setting", r::setting);
        server.addRoute("/ngw/fireman/dispatchpush/list_dispatchpush_one", r::alarmList);
        server.addRoute("/ngw/fireman/dispatchpush/detail_dispatchpush", r::alarmDetail);
        server.addRoute("/ngw/fireman/patient/view_car_status", ex -> r.page(ex, "Car status"));
        server.addRoute("/ngw/fireman/view/map_history", ex -> r.page(ex, "Fire map history"));
        server.addRoute("/ngw/fireman/view/map", ex -> r.page(ex, "Fire map"));
        server.addRoute("/ngw/admin/messenger/list_category_119", r::sopList);
        server.addRoute("/ngw/admin/messenger/list_sub_category_119", r::sopSubList);
        server.addRoute("/ngw/admin/messenger/down_119_sop_attach", r::sopDownload);
        server.addRoute("/ngw/admin/messenger/review_file/", r::sopReview);
        server.addRoute("/ngw/messenger/messenger/new_search", r::fastSearch);
        server.addRoute("/ngw/messenger/messenger/new_info", r::fastDetail);
        server.addRoute("/ngw/messenger/messenger/search", r::search);
        server.addRoute("/ngw/messenger/messenger/detail", r::detail);
        return r;
    }

    // ---- data for tests ----

    /**
     * Adds a fire room (FIRECHAT 1 with its code in the room list) of the given user keys, with
     * messages from its first member, to the rooms the protocol stand-in keeps (registering it if
     * needed); returns the room.
     */
    public static ProtocolRoutes.Room addFireRoom(MessengerServer server, String key, String name, String fireCode, String[] members, String... messages) {
        if (ProtocolRoutes.of(server) == null) ProtocolRoutes.register(server);
        ProtocolRoutes p = ProtocolRoutes.of(server);
        ProtocolRoutes.Room room = new ProtocolRoutes.Room(key, name, name);
        room.fireCode = fireCode;
        room.members.addAll(Arrays.asList(members));
        for (String text : messages) {
            room.messages.add(new ProtocolRoutes.Msg(room.messages.size() + 1, members[0], "", System.currentTimeMillis(), text, ""));
        }
        synchronized (p) {
            p.rooms.put(key, room);
        }
        return room;
    }

    /** Ends the session of a login key: its later requests get the expired-session answer. */
    public void expireSession(String loginKey) {
        expired.add(loginKey);
    }

    /** Adds a patient record the user (by user key) saved in a room, with fields as the app posts them and one photo. */
    public Map<String, Object> addPatient(String roomKey, String userKey, Map<String, String> fields, byte[] photo) {
        Map<String, Object> row = new LinkedHashMap<>(fields);
        String stored = counter.incrementAndGet() + "_photo.jpg";
        photos.put(stored, photo);
        row.put("room_key", roomKey);
        row.put("id", String.valueOf(counter.incrementAndGet()));
        row.put("regdate", now());
        row.put("updated_date", now());
        row.put("reg_user", userKey);
        row.put("photo", new ArrayList<>(Arrays.asList("/fireman/patient_new/photo/" + stored)));
        patients.add(row);
        return row;
    }

    public List<Map<String, Object>> getPatients() {
        return patients;
    }

    /** Adds a dispatch alarm pushed to the user (by user key); returns its DSR_SEQ. */
    public String addAlarm(String userKey, String carId, String callName, String callTel, String address, String content) {
        Map<String, String> a = new LinkedHashMap<>();
        String seq = String.valueOf(counter.incrementAndGet());
        a.put("user", userKey);
        a.put("DSR_SEQ", seq);
        a.put("CAR_ID", carId);
        a.put("NO", String.valueOf(alarms.size() + 1));
        a.put("pushregtime", now());
        a.put("GIS_X", "127.0");
        a.put("GIS_Y", "37.5");
        a.put("RADIO_CH", "1");
        a.put("CALL_TEL", callTel);
        a.put("CALL_NAME", callName);
        a.put("CALL_CONTENT", content);
        a.put("REG_DTIME", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(new Date()));
        a.put("FULL_ADDR", address);
        alarms.add(0, a);
        return seq;
    }

    /** Adds a message to the searchable history; time in milliseconds. */
    public Message addMessage(String roomKey, String chatType, String alias, String users, String userKey,
                              String name, String text, long time) {
        Message m = new Message(String.valueOf(counter.incrementAndGet()), roomKey, chatType, alias, users,
                userKey, name, text, time, null, 0);
        messages.add(m);
        return m;
    }

    /** Adds a SOP entry (type folder, file or url) under a parent id ("0" is the top); returns its id. */
    public String addSop(String parent, String name, String type, byte[] data) {
        SopEntry e = new SopEntry();
        e.id = String.valueOf(counter.incrementAndGet());
        e.parent = parent;
        e.name = name;
        e.type = type;
        e.time = now();
        e.data = data;
        e.photo = name.toLowerCase(Locale.ENGLISH).matches(".*\\.(jpg|jpeg|png|gif)$");
        sop.add(e);
        return e.id;
    }

    // ---- patients ----

    private void patient(HttpExchange ex) throws IOException {
        String key = ex.getRequestHeaders().getFirst("login_key");
        if (isExpired(key)) {
            json(ex, expiredAnswer());
            return;
        }
        if ("POST".equals(ex.getRequestMethod())) {
            Map<String, String> form = form(body(ex));
            if (empty(form.get("room_key"))) {
                json(ex, result(false, "room_key is required"));
                return;
            }
            Map<String, Object> row = new LinkedHashMap<>(form);
            row.put("id", String.valueOf(counter.incrementAndGet()));
            row.put("regdate", now());
            row.put("updated_date", now());
            row.put("reg_user", user(key).userKey);
            row.put("photo", split(form.get("photo")));
            patients.add(row);
            json(ex, result(true, "Patient information saved"));
            return;
        }
        Map<String, String> q = query(ex);
        for (Map<String, Object> row : patients) {
            if (row.get("id").equals(q.get("id"))) {
                Map<String, Object> answer = result(true, "");
                answer.put("row", shown(row));
                json(ex, gson.toJson(answer));
                return;
            }
        }
        json(ex, result(false, "no such patient"));
    }

    private void patientList(HttpExchange ex) throws IOException {
        if (isExpired(ex.getRequestHeaders().getFirst("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        Map<String, String> q = query(ex);
        String room = q.get("room_key"), keyword = q.getOrDefault("search_keyword", "");
        List<Map<String, Object>> match = new ArrayList<>();
        for (Map<String, Object> row : patients) {
            if (!empty(room) && !room.equals(row.get("room_key"))) continue;
            if (!keyword.isEmpty() && !String.valueOf(row).contains(keyword)) continue;
            Map<String, Object> item = shown(row);
            List<?> list = (List<?>) row.get("photo");
            item.put("count_photo", list.size());
            item.put("photo", list.isEmpty() ? "" : String.valueOf(list.get(0)));
            match.add(0, item);
        }
        int limit = parseInt(q.get("limit"), 20), page = Math.max(1, parseInt(q.get("page"), 1));
        int male = 0, female = 0;
        Map<String, Integer> triage = new LinkedHashMap<>();
        for (Map<String, Object> row : match) {
            if ("male".equals(row.get("gender"))) male++; else female++;
            String t = String.valueOf(row.get("triage"));
            triage.put(t, triage.getOrDefault(t, 0) + 1);
        }
        Map<String, Object> answer = result(true, "");
        answer.put("rows", slice(match, (page - 1) * limit, limit));
        answer.put("attr", map("limit", String.valueOf(limit), "page", String.valueOf(page), "total", String.valueOf(match.size())));
        answer.put("count_all_gender", map("male", String.valueOf(male), "female", String.valueOf(female)));
        List<Object> counts = new ArrayList<>();
        for (Map.Entry<String, Integer> e : triage.entrySet()) {
            counts.add(map("name", e.getKey(), "total", String.valueOf(e.getValue()), "triage", e.getKey()));
        }
        answer.put("count_all_triage", counts);
        json(ex, gson.toJson(answer));
    }

    private void uploadPhotos(HttpExchange ex) throws IOException {
        if (isExpired(ex.getRequestHeaders().getFirst("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] raw = raw(ex);
        List<Object> rows = new ArrayList<>();
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b >= 0) {
            String boundary = "--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim();
            for (byte[][] part : parts(raw, boundary)) {
                String head = new String(part[0], StandardCharsets.UTF_8);
                String fileName = between(head, "filename=\"", "\"");
                if (fileName == null) continue;
                String stored = counter.incrementAndGet() + "_" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                photos.put(stored, part[1]);
                rows.add(map("file_name", "/fireman/patient_new/photo/" + stored, "status", true, "msg", ""));
            }
        }
        Map<String, Object> answer = result(!rows.isEmpty(), rows.isEmpty() ? "no file" : "");
        answer.put("row", rows);
        json(ex, gson.toJson(answer));
    }

    private void photo(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] data = photos.get(path.substring(path.lastIndexOf('/') + 1));
        if (data == null) {
            MessengerServer.reply(ex, 404, "text/plain", "not found");
            return;
        }
        bytes(ex, "image/jpeg", data);
    }

    private void setting(HttpExchange ex) throws IOException {
        if (isExpired(ex.getRequestHeaders().getFirst("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        String room = query(ex).getOrDefault("room_key", "");
        Map<String, Object> answer = result(true, "");
        answer.put("row", settings.get(user(ex.getRequestHeaders().getFirst("login_key")).userKey + "/" + room));
        answer.put("config", config());
        json(ex, gson.toJson(answer));
    }

    private void saveSetting(HttpExchange ex) throws IOException {
        if (isExpired(ex.getRequestHeaders().getFirst("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        Map<String, String> form = form(body(ex));
        String room = form.get("room_key");
        if (empty(room)) {
            json(ex, result(false, "room_key is required"));
            return;
        }
        Map<String, String> row = new LinkedHashMap<>(form);
        if (empty(row.get("id"))) row.put("id", String.valueOf(counter.incrementAndGet()));
        row.put("reg_date", now());
        settings.put(user(ex.getRequestHeaders().getFirst("login_key")).userKey + "/" + room, row);
        json(ex, result(true, form.getOrDefault("area", "")));
    }

    /** A patient row as the lists and the detail show it: the chosen keys as the config's names. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> shown(Map<String, Object> row) {
        Map<String, Object> out = new LinkedHashMap<>(row);
        out.put("gender", "0".equals(row.get("gender")) ? "male" : "female");
        Map<String, Object> c = config();
        for (String field : new String[]{"age", "triage", "blood_pressure", "breath", "cause_of_accident"}) {
            for (Object o : (List<Object>) c.get(field)) {
                Map<String, Object> pair = (Map<String, Object>) o;
                if (pair.get("key").equals(row.get(field))) out.put(field, pair.get("value"));
            }
        }
        for (Object o : (List<Object>) c.get("areas")) {
            for (Object v : (List<Object>) ((Map<String, Object>) o).get("value")) {
                Map<String, Object> pair = (Map<String, Object>) v;
                if (pair.get("key").equals(row.get("transferred_hospital"))) out.put("transferred_hospital", pair.get("value"));
            }
        }
        return out;
    }

    private static Map<String, Object> config() {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("age", pairs("1", "0-9", "2", "10-19", "3", "20-39", "4", "40-64", "5", "65+"));
        c.put("gender", pairs("0", "Male", "1", "Female"));
        c.put("blood_pressure", pairs("1", "Low", "2", "Normal", "3", "High"));
        c.put("breath", pairs("1", "None", "2", "Weak", "3", "Normal"));
        c.put("triage", pairs("1", "Red", "2", "Yellow", "3", "Green", "4", "Black"));
        c.put("cause_of_accident", pairs("1", "Illness", "2", "Traffic", "3", "Fall", "4", "Fire"));
        // the app saves an area by its label (AreaItem.toString) and finds it again by key: one name
        Map<String, Object> north = map("key", "North", "label", "North");
        north.put("value", Arrays.asList(map("key", "N1", "value", "North hospital")));
        Map<String, Object> south = map("key", "South", "label", "South");
        south.put("value", Arrays.asList(map("key", "S1", "value", "South hospital")));
        c.put("areas", Arrays.asList(north, south));
        return c;
    }

    // ---- dispatch alarms ----

    private void alarmList(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        int limit = parseInt(q.get("limit"), 20), page = Math.max(1, parseInt(q.get("page"), 1));
        List<Map<String, String>> mine = new ArrayList<>();
        for (Map<String, String> a : alarms) if (a.get("user").equals(user(q.get("login_key")).userKey)) mine.add(a);
        Map<String, Object> answer = result(true, "");
        answer.put("rows", slice(mine, (page - 1) * limit, limit));
        json(ex, gson.toJson(answer));
    }

    private void alarmDetail(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        for (Map<String, String> a : alarms) {
            if (a.get("DSR_SEQ").equals(q.get("dsr_seq")) && a.get("user").equals(user(q.get("login_key")).userKey)) {
                Map<String, Object> answer = result(true, "");
                answer.put("rows", a);
                json(ex, gson.toJson(answer));
                return;
            }
        }
        json(ex, result(false, "no such alarm"));
    }

    private void page(HttpExchange ex, String title) throws IOException {
        Map<String, String> q = query(ex);
        boolean device = false;
        for (MessengerServer.User u : server.getUsers()) device |= u.authKey != null && q.get("login_key") != null && q.get("login_key").equals(u.deviceId);
        if (!device && isExpired(q.get("login_key"))) {
            MessengerServer.reply(ex, 401, "text/html; charset=utf-8", "<html><body>Session expired</body></html>");
            return;
        }
        MessengerServer.reply(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1><p>Room " + esc(q.getOrDefault("room_key", "")) + "</p></body></html>");
    }

    // ---- SOP ----

    private void sopList(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        String keyword = q.get("keyword");
        List<Object> rows = new ArrayList<>();
        for (SopEntry e : sop) {
            boolean hit = keyword == null ? "0".equals(e.parent)
                    : !keyword.isEmpty() && e.name.toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT));
            if (hit) rows.add(sopRow(e));
        }
        int limit = parseInt(q.get("limit"), 1000), page = Math.max(1, parseInt(q.get("page"), 1));
        json(ex, sopAnswer(slice(rows, (page - 1) * limit, limit), rows.size(), page, limit));
    }

    private void sopSubList(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("login_key"))) {
            json(ex, expiredAnswer());
            return;
        }
        List<Object> rows = new ArrayList<>();
        for (SopEntry e : sop) {
            if (e.parent.equals(q.get("upcate"))) rows.add(sopRow(e));
        }
        json(ex, sopAnswer(rows, rows.size(), 1, rows.size()));
    }

    private String sopAnswer(List<Object> rows, int total, int page, int limit) {
        Map<String, Object> answer = result(true, "");
        answer.put("rows", rows);
        int max = limit <= 0 ? 1 : (total + limit - 1) / limit;
        answer.put("attr", map("curpage", page, "limit", limit, "maxpage", max, "page", page, "total", total));
        return gson.toJson(answer);
    }

    private Map<String, Object> sopRow(SopEntry e) {
        Map<String, Object> row = map("id", e.id, "cn", "1", "name", e.name, "type", e.type, "date", e.time,
                "last_modify", e.time, "upcate", e.parent, "level", "0".equals(e.parent) ? "1" : "2", "enable", "1");
        boolean child = false;
        for (SopEntry s : sop) child |= s.parent.equals(e.id);
        row.put("have_child", child);
        if ("file".equals(e.type)) {
            String ext = e.name.contains(".") ? e.name.substring(e.name.lastIndexOf('.') + 1) : "";
            Map<String, Object> f = map("id", e.id, "cn", "1", "orgname", e.name, "filename", e.name, "ext_map", ext,
                    "file_size", e.data.length, "filesize", e.data.length + " B", "is_photo", e.photo);
            row.put("files", f);
        }
        return row;
    }

    private void sopDownload(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("login_key"))) {
            MessengerServer.reply(ex, 401, "text/plain", "session expired");
            return;
        }
        sopFile(ex, q.get("id"));
    }

    private void sopReview(HttpExchange ex) throws IOException {
        // .../review_file/cn/{cn}/id/{id}
        String path = ex.getRequestURI().getPath();
        sopReviews.add((ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host") + path);
        sopFile(ex, path.substring(path.lastIndexOf('/') + 1));
    }

    private void sopFile(HttpExchange ex, String id) throws IOException {
        for (SopEntry e : sop) {
            if (e.id.equals(id) && e.data != null) {
                bytes(ex, e.photo ? "image/jpeg" : "application/octet-stream", e.data);
                return;
            }
        }
        MessengerServer.reply(ex, 404, "text/plain", "not found");
    }

    // ---- message history ----

    private void fastSearch(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("loginkey"))) {
            json(ex, expiredAnswer());
            return;
        }
        long start = day(q.get("start_date"), 0), end = day(q.get("end_date"), 1);
        String keyword = q.getOrDefault("keyword", ""), room = q.get("roomkey");
        List<Message> found = new ArrayList<>();
        for (Message m : messages) {
            if (m.time < start || m.time >= end) continue;
            if (room != null && !room.equalsIgnoreCase(m.roomKey)) continue;
            if (!keyword.isEmpty() && (m.text == null || !m.text.contains(keyword))) continue;
            found.add(m);
        }
        found.sort((a, b) -> Long.compare(a.time, b.time));
        if (!"asc".equals(q.get("sort"))) Collections.reverse(found);
        List<Object> rows = new ArrayList<>();
        for (Message m : found) {
            rows.add(map("CHATTYPE", m.chatType, "ALIAS", m.alias, "ROOMKEY", m.roomKey, "USERS", m.users,
                    "SEARCH_MESSAGE_TIME", String.valueOf(m.time), "SEARCH_MESSAGE", m.text, "TYPE", m.fileName == null ? "TEXT" : "FILE"));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("attr", map("total", rows.size()));
        answer.put("rows", slice(rows, parseInt(q.get("from"), 0), parseInt(q.get("size"), 20)));
        json(ex, gson.toJson(answer));
    }

    private void fastDetail(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("loginkey"))) {
            json(ex, expiredAnswer());
            return;
        }
        long anchor = parseLong(q.get("message_time"));
        int down = parseInt(q.get("down_count"), 0), up = parseInt(q.get("up_count"), 0);
        List<Message> room = roomMessages(q.get("roomkey"));
        List<Message> older = new ArrayList<>(), newer = new ArrayList<>();
        for (Message m : room) {
            if (m.time <= anchor) older.add(m); else newer.add(m);
        }
        List<Message> pick = new ArrayList<>(older.subList(Math.max(0, older.size() - Math.max(up, 1)), older.size()));
        if (up == 0 && !pick.isEmpty() && pick.get(0).time == anchor && down > 0) pick.clear();
        pick.addAll(newer.subList(0, Math.min(down, newer.size())));
        List<Object> rows = new ArrayList<>();
        for (Message m : pick) {
            Map<String, Object> row = map("user", m.userKey, "name", m.name, "time", String.valueOf(m.time), "msg", encode(m.text),
                    "type", m.fileName == null ? "TEXT" : "FILE");
            if (m.fileName != null) {
                row.put("filename", m.fileName);
                row.put("filesize", m.fileSize);
            }
            rows.add(row);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("attr", map("total", room.size()));
        answer.put("rows", rows);
        json(ex, gson.toJson(answer));
    }

    private void search(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("loginkey"))) {
            json(ex, expiredAnswer());
            return;
        }
        String keyword = q.getOrDefault("keyword", ""), room = q.get("roomkey");
        long start = day(q.get("start_date"), 0), end = day(q.get("end_date"), 1);
        List<Object> rows = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (!empty(room) && !room.equalsIgnoreCase(m.roomKey)) continue;
            if (m.time < start || m.time >= end) continue;
            if (!keyword.isEmpty() && (m.text == null || !m.text.contains(keyword))) continue;
            rows.add(map("uuid", m.uuid, "time", String.valueOf(m.time), "timestamp", String.valueOf(m.time),
                    "datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(m.time)),
                    "userkey", m.userKey, "name", m.name, "roomkey", m.roomKey, "msg", encode(m.text),
                    "roomone", split(m.users)));
        }
        Map<String, Object> answer = result(true, "SUCCESS");
        answer.put("attr", map("total", rows.size()));
        answer.put("rows", slice(rows, parseInt(q.get("from"), 0), parseInt(q.get("size"), 20)));
        json(ex, gson.toJson(answer));
    }

    private void detail(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (isExpired(q.get("loginkey"))) {
            json(ex, expiredAnswer());
            return;
        }
        Message found = null;
        for (Message m : messages) {
            if (m.uuid.equals(q.get("uuid"))) found = m;
        }
        if (found == null) {
            json(ex, result(false, "no such message"));
            return;
        }
        List<Object> rows = new ArrayList<>();
        for (Message m : roomMessages(found.roomKey)) {
            rows.add(map("user", m.userKey, "time", String.valueOf(m.time), "name", m.name, "msg", encode(m.text), "result", "1"));
        }
        Map<String, Object> answer = result(true, "SUCCESS");
        answer.put("attr", map("total", rows.size()));
        answer.put("rows", rows);
        json(ex, gson.toJson(answer));
    }

    private List<Message> roomMessages(String roomKey) {
        List<Message> room = new ArrayList<>();
        for (Message m : messages) {
            if (m.roomKey.equalsIgnoreCase(String.valueOf(roomKey))) room.add(m);
        }
        room.sort((a, b) -> Long.compare(a.time, b.time));
        return room;
    }

    // ---- helpers ----

    /** A login key is the AUTHKEY the user's last login got; any other key is an ended session. */
    private boolean isExpired(String loginKey) {
        return user(loginKey) == null || expired.contains(loginKey);
    }

    private MessengerServer.User user(String loginKey) {
        for (MessengerServer.User u : server.getUsers()) {
            if (u.authKey != null && u.authKey.equals(loginKey)) return u;
        }
        return null;
    }

    private String expiredAnswer() {
        return gson.toJson(result(false, "Your session has expired. Please log in again."));
    }

    private static Map<String, Object> result(boolean success, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", success);
        m.put("msg", msg);
        return m;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) m.put(String.valueOf(kv[i]), kv[i + 1]);
        return m;
    }

    private static List<Object> pairs(String... kv) {
        List<Object> list = new ArrayList<>();
        for (int i = 0; i + 1 < kv.length; i += 2) list.add(map("key", kv[i], "value", kv[i + 1]));
        return list;
    }

    private static <T> List<T> slice(List<T> list, int from, int size) {
        if (from >= list.size() || size <= 0) return new ArrayList<>();
        return new ArrayList<>(list.subList(Math.max(0, from), Math.min(list.size(), from + size)));
    }

    private static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        if (s != null) for (String x : s.split(",")) if (!x.trim().isEmpty()) out.add(x.trim());
        return out;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty() || "null".equals(s);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    /** Start of the given yyyy-MM-dd day plus extra days, in milliseconds; no date means no bound. */
    private static long day(String date, int extra) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(date).getTime() + extra * 86400000L;
        } catch (Exception e) {
            return extra == 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return Long.MAX_VALUE;
        }
    }

    private static String encode(String s) {
        try {
            return s == null ? "" : java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return s;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        if (i < 0) return null;
        int j = s.indexOf(b, i + a.length());
        return j < 0 ? null : s.substring(i + a.length(), j);
    }

    private static byte[] raw(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(raw(ex), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : body.split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
        }
        return m;
    }

    private static Map<String, String> query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null ? new LinkedHashMap<>() : form(q);
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** The parts of a multipart body: each its header bytes and its content bytes. */
    private static List<byte[][]> parts(byte[] body, String boundary) {
        List<byte[][]> out = new ArrayList<>();
        byte[] sep = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length + 2;
            int next = indexOf(body, sep, start);
            if (next < 0 || start >= body.length) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            byte[] head = Arrays.copyOfRange(body, start, headEnd);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            out.add(new byte[][]{head, content});
            pos = next;
        }
        return out;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        MessengerServer.reply(ex, 200, "application/json; charset=utf-8", body);
    }

    private void json(HttpExchange ex, Map<String, Object> body) throws IOException {
        json(ex, gson.toJson(body));
    }

    private static void bytes(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
