/*
 * Loads the chat room list from the content provider, filtered by a search keyword matched against
 * member names and e-mails. loadInBackground picks one of two query paths depending on whether the
 * messenger service is running. Both paths return a raw list whose positions hold the room list, a
 * second list, two unread totals and a room cache, and the optimized path adds a sorted tag list.
 * The optimized path can split one-to-one chats from group chats and can put a header room before
 * each tag's rooms.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

public class RoomListLoader<E> extends BaseLoader {
    /**
     * When true, rooms are regrouped under one header room per tag, with untagged rooms last and
     * given no header; only the optimized path reads this.
     */
    private boolean groupByTag;
    /**
     * Case-insensitive filter text; null or empty shows every room.
     */
    private String searchKeyword;
    /**
     * When true, the optimized path returns one-to-one chats (two members or fewer) and group
     * chats as separate lists, each with its own unread total.
     */
    private boolean splitByMemberCount;
    /**
     * Source of roster users for search; when it is null no user is ever found, so any non-empty
     * keyword filters out every room.
     */
    private ProviderRegistry providerRegistry;

    public RoomListLoader(Context context, String searchKeyword, ProviderRegistry providerRegistry, boolean groupByTag, boolean splitByMemberCount) {
        super(context);
        this.groupByTag = groupByTag;
        this.searchKeyword = searchKeyword;
        this.providerRegistry = providerRegistry;
        this.splitByMemberCount = splitByMemberCount;
    }

    /**
     * Full path: runs one room detail query per room and keeps only rooms with at least one
     * matching member. Returns rooms, an empty list, the total unread as a Long, a zero
     * placeholder and a room cache that is never filled here. total_unread adds up every room
     * read, including rooms the keyword later filters out.
     */
    @SuppressWarnings("rawtypes")
    private List queryAllRooms() {
        RecordList mainList = new RecordList();
        RoomCacheListener cacheListener = new RoomCacheListener();
        long total_unread = 0L;

        Uri firstMessage = Message2.CONTENT_URI.buildUpon().appendQueryParameter("query_room_list_active_param", "true").build();
        // create cursor
        Cursor cursor = null;
        try {
            cursor = super.getContext().getContentResolver().query(firstMessage, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ChatRoom chatRoom = new ChatRoom(cursor);
                    // The unread count comes from the UNREAD column of the same row that builds
                    // the room and its last message.
                    chatRoom.setUnreadCount(cursor.getLong(cursor.getColumnIndex("UNREAD")));
                    total_unread += chatRoom.getUnreadCount();
                    Message2 entry = new Message2(cursor);

                    Uri roomUri = Uri.withAppendedPath(RoomDetail.ROOM_DETAILS_URI, "" + chatRoom.getRoomId());
                    // A second query per room loads its members; when that query returns null, the
                    // room is dropped from the result.
                    Cursor c = super.getContext().getContentResolver().query(roomUri, null, null, null, null);
                    if (c != null) {
                        Vector<RoomDetail> vector = new Vector<RoomDetail>();
                        boolean hit = false;
                        if (c.moveToFirst()) {
                            do {
                                RoomDetail rd = new RoomDetail(c);
                                vector.add(rd);
                                // apply search filter
                                if (!hit) {
                                    hit = matchesSearch(rd.getUserKey(), searchKeyword);
                                }
                            } while (c.moveToNext());
                        }
                        chatRoom.setFireInfo(entry);
                        chatRoom.setMembers(vector);
                        // hit
                        if (hit) {
                            // Add to main list
                            mainList.add(chatRoom);
                        }
                        c.close();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Vector<Object> final_list = new Vector<Object>();
        final_list.add(mainList);
        final_list.add(new Vector<Object>(0));
        final_list.add(total_unread);// unread count
        final_list.add(0);// no second count in this mode
        final_list.add(cacheListener);
        return final_list;
    }

    /**
     * Optimized path: a single query whose rows each carry a room and one of its members, so one
     * room can span several rows. The room sort type from SessionUtil is appended to the URI path,
     * and the LinkedHashMap keeps rooms in cursor order. The pinned flag means "shown in the
     * result": it is set for every room when there is no keyword, and otherwise by the first
     * matching member.
     */
    @SuppressWarnings("rawtypes")
    private List queryOptimizedRooms() {
        long total_unread = 0L;
        final LinkedHashMap<String, ChatRoom> rawRoomList = new LinkedHashMap<String, ChatRoom>();
        Uri firstMessage = Uri.withAppendedPath(Message2.CONTENT_URI, "" + SessionUtil.getRoomSortType(super.getContext())).buildUpon()
                .appendQueryParameter("query_room_list_active_optimize_param_ver2", "true").build();
        // create cursor
        Cursor cursor = null;
        try {
            cursor = super.getContext().getContentResolver().query(firstMessage, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // read room key
                    String roomKey = "";
                    String rLastServerMsgNumber = "";
                    try {
                        roomKey = cursor.getString(cursor.getColumnIndex("rRoomKey"));
                        rLastServerMsgNumber = cursor.getString(cursor.getColumnIndex("rLastServerMsgNumber"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // skip invalid rows
                    if (TextUtils.isEmpty(roomKey)) {
                        // continue inside a do-while jumps to the while condition, so the cursor
                        // still advances past a skipped row.
                        continue;
                    }
                    // skip invalid rows
                    if (TextUtils.isEmpty(rLastServerMsgNumber)) {
                        continue;
                    }
                    // Room object
                    ChatRoom chatRoom = rawRoomList.get(roomKey);
                    // The first row for a room key builds the room; later rows for the same key
                    // only add members to it.
                    if (chatRoom == null) {
                        chatRoom = new ChatRoom(cursor);
                        rawRoomList.put(roomKey, chatRoom);
                        if (chatRoom.getMembers() == null) {
                            chatRoom.setMembers(new Vector<RoomDetail>());
                        }
                        // no keyword: every room is shown
                        if (TextUtils.isEmpty(searchKeyword)) {
                            chatRoom.setPinned(true);
                        }
                        // Check whether the room has unread messages
                        if (chatRoom.isRead()) {
                            chatRoom.setUnreadCount(0L);// have no unread
                        } else {
                            chatRoom.setUnreadCount(1L);// have new message
                            total_unread += chatRoom.getUnreadCount();
                        }
                    }
                    // Room members
                    RoomDetail detail = new RoomDetail(cursor);
                    // Only valid member rows are kept, so a room whose rows are all invalid keeps
                    // an empty member list and counts as one-to-one below.
                    if (detail.isValid()) {
                        chatRoom.getMembers().add(detail);
                        // Only members with status 1 can make a room visible, and matching stops
                        // once the room is pinned.
                        if (!chatRoom.isPinned() && detail.getStatus() == 1) {
                            chatRoom.setPinned(matchesSearch(detail.getUserKey(), searchKeyword));
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // prepare
        RoomCacheListener cacheListener = new RoomCacheListener();
        // loop all rooms
        Collection<ChatRoom> rawValues = rawRoomList.values();
        // split one-to-one chats and group chats
        if (splitByMemberCount) {
            // prepare
            RecordList chats = new RecordList();
            // Split mode: pinned rooms with two members or fewer go to chats with their room name
            // cleared, and the others go to groups. Each room is also filed under its tag for the
            // grouped view.
            RecordList groups = new RecordList();
            // Separate tag maps for chats and groups; addToGroup files untagged rooms under a
            // sentinel key.
            HashMap<String, RecordList> tags_chats = new HashMap<String, RecordList>();
            HashMap<String, RecordList> tags_groups = new HashMap<String, RecordList>();
            // The chat and group unread totals count every room, pinned or not, so rooms hidden by
            // the keyword still add to them.
            long unrc = 0;
            long unrg = 0;
            for (ChatRoom room : rawValues) {
                // fill
                if (room.isPinned()) {
                    // Two or fewer members counts as one-to-one; every pinned room is also put
                    // into the cache by its room key.
                    if (room.getMembers().size() <= 2) {
                        // Chat
                        // remove name
                        room.setRoomName("");
                        // set tags
                        addToGroup(tags_chats, room);
                        // add
                        chats.add(room);
                    } else {
                        // Group
                        addToGroup(tags_groups, room);
                        // add
                        groups.add(room);
                    }
                    // cache
                    cacheListener.put(room.getRoomKey(), room);
                }
                // Count
                if (room.getMembers().size() <= 2) {
                    if (!room.isRead()) {
                        unrc += room.getUnreadCount();
                    }
                } else {
                    if (!room.isRead()) {
                        unrg += room.getUnreadCount();
                    }
                }
            }
            // prepare
            Comparator<String> comp = new Comparator<String>() {
                // The sentinel key sorts after every real tag, and other tags sort in natural
                // String order. For example, work, sentinel, family becomes family, work,
                // sentinel.
                @Override
                public int compare(String o1, String o2) {
                    // put the untagged group last
                    if (o1.equals("MY_PARENT_KEY_ABCXYZ!@#$%^&*")) {
                        return 1;
                    } else if (o2.equals("MY_PARENT_KEY_ABCXYZ!@#$%^&*")) {
                        return -1;
                    } else {
                        return o1.compareTo(o2);
                    }
                }
            };
            ArrayList<String> chatGroups = new ArrayList<String>(tags_chats.size());
            chatGroups.addAll(tags_chats.keySet());
            Collections.sort(chatGroups, comp);
            ArrayList<String> otherGroups = new ArrayList<String>(tags_groups.size());
            otherGroups.addAll(tags_groups.keySet());
            Collections.sort(otherGroups, comp);
            // re-compile
            RecordList slice_chats = null;
            RecordList slice_other = null;
            // Group by Tag
            if (groupByTag) {
                // Each real tag gets a header ChatRoom built from the tag and its rooms, followed
                // by those rooms; the untagged rooms come last with no header.
                slice_chats = new RecordList();
                for (String tag : chatGroups) {
                    // unread sum
                    int m = 0;
                    // get
                    RecordList array = tags_chats.get(tag);
                    // create group for 1-1
                    ChatRoom room = null;
                    if (!tag.equals("MY_PARENT_KEY_ABCXYZ!@#$%^&*")) {
                        room = new ChatRoom(tag, array);
                        slice_chats.add(room);
                    }
                    // add
                    if (array != null) {
                        for (Object obj : array) {
                            ChatRoom rm = (ChatRoom) obj;
                            m += rm.getUnreadCount();
                            slice_chats.add(rm);
                        }
                        // set unread
                        if (room != null) {
                            // A header's unread count is the sum of its rooms' 0-or-1 counts; for
                            // example, a tag with rooms at 1, 0 and 1 shows 2.
                            room.setUnreadCount(m);
                        }
                    }
                }
                // Group by Tag
                slice_other = new RecordList();
                // Same regrouping as for chats, applied to group rooms and their own sorted tags.
                for (String tag : otherGroups) {
                    // unread sum
                    int m = 0;
                    // get
                    RecordList array = tags_groups.get(tag);
                    // create group
                    ChatRoom room = null;
                    if (!tag.equals("MY_PARENT_KEY_ABCXYZ!@#$%^&*")) {
                        room = new ChatRoom(tag, array);
                        slice_other.add(room);
                    }
                    // add
                    if (array != null) {
                        for (Object obj : array) {
                            ChatRoom rm = (ChatRoom) obj;
                            m += rm.getUnreadCount();
                            slice_other.add(rm);
                        }
                        // set unread
                        if (room != null) {
                            room.setUnreadCount(m);
                        }
                    }
                }
            }
            // Prepare return
            Vector<Object> final_list = new Vector<Object>();
            // Without grouping, the flat chats and groups lists are returned. Positions match the
            // single-list return: two lists, two unread totals, the cache, then the tag list.
            final_list.add(slice_chats != null ? slice_chats : chats);
            final_list.add(slice_other != null ? slice_other : groups);
            final_list.add(unrc);// unread one-to-one chats
            final_list.add(unrg);// unread group chats
            final_list.add(cacheListener);

            // The sentinel is removed only after the grouping loops, which need it to find
            // untagged rooms, so the returned tag list holds real tags only.
            chatGroups.remove("MY_PARENT_KEY_ABCXYZ!@#$%^&*");
            final_list.add(chatGroups);
            return final_list;
        }
        // all rooms in one list
        else {
            // prepare
            RecordList all = new RecordList();
            HashMap<String, RecordList> tags_groups = new HashMap<String, RecordList>();
            // Single-list mode: every pinned room goes into one list, one-to-one rooms lose their
            // name, and each room is filed under its tag and cached.
            for (ChatRoom room : rawValues) {
                // fill
                if (room.isPinned()) {
                    if (room.getMembers().size() <= 2) {
                        // remove name for one-to-one
                        room.setRoomName("");
                    }
                    // add
                    addToGroup(tags_groups, room);
                    all.add(room);
                    // cache
                    cacheListener.put(room.getRoomKey(), room);
                }
            }
            // prepare
            Comparator<String> comp = new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // put the untagged group last
                    if (o1.equals("MY_PARENT_KEY_ABCXYZ!@#$%^&*")) {
                        return 1;
                    } else if (o2.equals("MY_PARENT_KEY_ABCXYZ!@#$%^&*")) {
                        return -1;
                    } else {
                        return o1.compareTo(o2);
                    }
                }
            };
            ArrayList<String> otherGroups = new ArrayList<String>(tags_groups.size());
            otherGroups.addAll(tags_groups.keySet());
            Collections.sort(otherGroups, comp);
            // re-compile
            RecordList slice_other = null;
            // Group by Tag
            if (groupByTag) {
                // Group by Tag
                slice_other = new RecordList();
                // The same header-per-tag regrouping as split mode, over the single list, with
                // untagged rooms last.
                for (String tag : otherGroups) {
                    // unread sum
                    int m = 0;
                    // get
                    RecordList array = tags_groups.get(tag);
                    // create group
                    ChatRoom room = null;
                    if (!tag.equals("MY_PARENT_KEY_ABCXYZ!@#$%^&*")) {
                        room = new ChatRoom(tag, array);
                        slice_other.add(room);
                    }
                    // add
                    if (array != null) {
                        for (Object obj : array) {
                            ChatRoom rm = (ChatRoom) obj;
                            m += rm.getUnreadCount();
                            slice_other.add(rm);
                        }
                        // set unread
                        if (room != null) {
                            room.setUnreadCount(m);
                        }
                    }
                }
            }
            // Prepare return
            Vector<Object> final_list = new Vector<Object>();
            final_list.add(slice_other != null ? slice_other : all);
            final_list.add(new Vector<Object>(0));
            // Here the first total is total_unread from the read loop, and the second is a 0L
            // placeholder because there is no group list.
            final_list.add(total_unread);// unread count
            final_list.add(0L);// no second count in this mode
            final_list.add(cacheListener);

            // As in split mode, the sentinel leaves the tag list only after grouping has used it.
            otherGroups.remove("MY_PARENT_KEY_ABCXYZ!@#$%^&*");
            final_list.add(otherGroups);
            return final_list;
        }
    }

    /**
     * When the messenger service is not running, the per-room full query is used; otherwise the
     * single joined query is used.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public List loadInBackground() {
        // Normal room list
        if (!MessengerCenterService.isServiceRunning(super.getContext())) {
            return queryAllRooms();
        }
        // Optimized room list
        else {
            return queryOptimizedRooms();
        }
    }

    /**
     * Files a room under its tag, or under the sentinel key when the tag is null or empty. The
     * tag's list is created on first use, so rooms keep their insertion order within a tag.
     */
    private void addToGroup(HashMap<String, RecordList> tags, ChatRoom rr) {
        String key = "";
        if (TextUtils.isEmpty(rr.getRoomTag())) {
            key = "MY_PARENT_KEY_ABCXYZ!@#$%^&*";
        } else {
            key = rr.getRoomTag();
        }
        RecordList tmp = tags.get(key);
        if (tmp == null) {
            tmp = new RecordList();
            tags.put(key, tmp);
        }
        tmp.add(rr);
    }

    // Rule of Room Search:
    // an empty keyword matches everything
    // otherwise a visible user matches when the keyword is in the local name or the e-mail
    private boolean matchesSearch(String userKey, String keyword) {
        if (TextUtils.isEmpty(keyword)) {
            return true;
        }
        boolean selected = false;
        // A user missing from the registry, or hidden, never matches. Name and e-mail are compared
        // in lower case, so the keyword "AN" matches the name "dan".
        RosterUser user = findUser(userKey);
        if (user != null && !user.isHidden()) {
            selected |= user.getName(super.getContext()).toLowerCase().contains(keyword.toLowerCase());
            selected |= user.getEmail().toLowerCase().contains(keyword.toLowerCase());
        }
        return selected;
    }

    private RosterUser findUser(String userKey) {
        if (providerRegistry != null) {
            return providerRegistry.find(userKey);
        }
        return null;
    }
}
