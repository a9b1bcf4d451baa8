/*
 * Wraps the messenger's chat storage in ContentResolver calls. Most methods build a URI from
 * Message2.CONTENT_URI or ChatRoom.ROOMS_URI, add path segments such as a room id, room key,
 * number key or time, and add one boolean query parameter that names the operation. They then call
 * query, insert, bulkInsert, update or delete. Methods that read rows close their cursor in
 * finally and map rows to ChatRoom, Message2, RoomDetail or string lists. Most methods that return
 * a Cursor hand it to the caller open and return null if the query throws. The only shared state
 * is the lazily created instance.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.text.TextUtils;

import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.MessageDetail;
import com.miraria.globalmessenger.provider.RoomDetail;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Holds no data of its own, so any instance behaves the same; the later block of methods only
 * forwards to earlier ones under other names.
 */
public class ChatDataAccess {
    /**
     * The single field, filled on the first getInstance call and returned on every later one.
     */
    private static ChatDataAccess instance;

    /**
     * Private so that callers obtain the object only through getInstance.
     */
    private ChatDataAccess() {

    }

    /**
     * Creates the object on the first call and hands back that same object afterwards.
     */
    public static ChatDataAccess getInstance() {
        if (instance == null) {
            instance = new ChatDataAccess();
        }
        return instance;
    }

    /**
     * Writes only the rRoomBoardNotificationSetting column through the room-by-key update flag
     * that updateRoomFavourite, updateRoomPushAlert and updateRoomName also use; these calls
     * differ only in the columns they put into the ContentValues.
     */
    private void updateRoomBoardNotificationSetting(Context context, String rRoomKey, String rRoomBoardNotificationSetting) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_a_room_name_by_room_key", String.valueOf(true)).build();
        ContentValues contentValues = new ContentValues();
        contentValues.put("rRoomBoardNotificationSetting", rRoomBoardNotificationSetting);
        context.getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * Sends the delete_all_table flag with no selection or arguments, so the flag alone defines
     * what is removed.
     */
    public void deleteAllTables(Context context) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("delete_all_table", String.valueOf(true)).build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Inserts the message's ContentValues under the rooms URI with the room key as path segment
     * and the insert_room_out flag; the returned URI is discarded.
     */
    public void insertRoomOut(Context context, String rRoomKey, Message2 sendMessage) {
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, rRoomKey).buildUpon().appendQueryParameter("insert_room_out", String.valueOf(true)).build();
        context.getContentResolver().insert(uri, sendMessage.toContentValues());
    }

    /**
     * Returns null when the bookmark key matches no row; otherwise only the first row is read.
     */
    public Message2 getMessageByBookmarkKey(Context context, String messagekey) {
        Cursor cursor = null;
        Message2 sendMessage = null;
        try {
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, messagekey).buildUpon().appendQueryParameter("query_msg_by_bookmark_key", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                sendMessage = new Message2(cursor);
                // The media path is overwritten with the flMSGBookmarkKey column of the same row,
                // replacing any media path the Message2 constructor read from the cursor.
                sendMessage.setMediaPath(cursor.getString(cursor.getColumnIndex("flMSGBookmarkKey")));
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return sendMessage;
    }

    /**
     * Returns an open cursor that the caller must close, or null if building or running the query
     * throws; the exception is only printed.
     */
    public Cursor queryMessagesByRoomId(Context context, long rID, int iCntLimit, int iLimit) {
        Cursor cursor = null;
        try {
            // One string carries the filter, the ordering and an optional LIMIT: for rID 7 and
            // iLimit 0 it reads 'msg_rID = 7 AND msg_status <> 2 ORDER BY msg_create_date ASC ,
            // msg_id ASC'.
            StringBuilder sb = new StringBuilder();
            sb.append("msg_rID");
            sb.append(" = ");
            sb.append(rID);
            sb.append(" AND ");
            sb.append("msg_status");
            sb.append(" <> ");
            // Rows whose msg_status is 2 are left out; queryMessagesByRoomIdV2 has no such filter.
            sb.append(2);
            sb.append(" ORDER BY ");
            sb.append("msg_create_date");
            sb.append(" ASC , ");
            // msg_id orders messages that share a create date, so pages cut at the same place on
            // repeated calls.
            sb.append("msg_id");
            sb.append(" ASC");
            // SQL LIMIT offset,count: iCntLimit is the number of rows skipped and iLimit the page
            // size, so 40 and 20 give the 41st to 60th rows. When iLimit is 0 or less, iCntLimit
            // is ignored and every matching row comes back.
            if (iLimit > 0) {
                sb.append(" LIMIT ");
                sb.append(iCntLimit);
                sb.append(",");
                sb.append(iLimit);
            }
            String selection = sb.toString();
            // The room id appears twice, once as the path segment and once inside the selection
            // text.
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rID + "").buildUpon().appendQueryParameter("query_all_msg_by_room_id", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, selection, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Newest-first counterpart of queryMessagesByRoomId. It uses the same LIMIT paging, but sorts
     * in descending order, has no msg_status filter and adds currentTime as a second path segment.
     * It also returns null on any exception, and the caller must close the cursor.
     */
    public Cursor queryMessagesByRoomIdV2(Context context, long rID, int iCntLimit, int iLimit, long currentTime) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("msg_rID");
            sb.append(" = ");
            sb.append(rID);
            sb.append(" ORDER BY ");
            sb.append("msg_create_date");
            sb.append(" DESC , ");
            sb.append("msg_id");
            sb.append(" DESC");
            // With the descending order, offset 0 and iLimit 30 give the 30 newest rows, and
            // offset 30 gives the next 30 older ones.
            if (iLimit > 0) {
                sb.append(" LIMIT ");
                sb.append(iCntLimit);
                sb.append(",");
                sb.append(iLimit);
            }
            String selection = sb.toString();
            // The path is CONTENT_URI/rID/currentTime; for example, rID 7 and currentTime 5000
            // give the segments 7 then 5000, followed by the ver2 flag.
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Message2.CONTENT_URI, rID + ""), currentTime + "").buildUpon().appendQueryParameter("query_all_msg_by_room_id_ver2", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, selection, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Always stores block 1 and favourite 0 with the given private label; for example, label
     * 'Team' gives '1|0|Team'.
     */
    public void updateBoardNotificationSetting(Context context, String rRoomKey, String rRoomNameLabelPrivate) {
        String setting = buildSettingString(true, false, rRoomNameLabelPrivate);
        updateRoomBoardNotificationSetting(context, rRoomKey, setting);
    }

    /**
     * Stores only rRoomFavourite, as an int, through the same room-by-key update flag that the
     * board setting uses.
     */
    public void updateRoomFavourite(Context context, String rRoomKey, int flagFavouriteToApply) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_a_room_name_by_room_key", String.valueOf(true)).build();
        ContentValues contentValues = new ContentValues();
        contentValues.put("rRoomFavourite", flagFavouriteToApply);
        context.getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * Stores block 0 and the given favourite flag: pFavourite true with label 'Team' gives
     * '0|1|Team'. Unlike the three-argument overload, this one never sets the block digit to 1.
     */
    public void updateBoardNotificationSetting(Context context, String rRoomKey, String rRoomNameLabelPrivate, boolean pFavourite) {
        String settings = buildSettingString(false, pFavourite, rRoomNameLabelPrivate);
        updateRoomBoardNotificationSetting(context, rRoomKey, settings);
    }

    /**
     * Joins two 0/1 digits and the label with '|', always in the order block, favourite, label. A
     * null label is appended as the text 'null' by StringBuilder.
     */
    private String buildSettingString(boolean pBlock, boolean pFavourite, String rRoomNameLabelPrivate) {
        StringBuilder builder = new StringBuilder();
        builder.append(pBlock ? 1 : 0);
        builder.append("|");
        builder.append(pFavourite ? 1 : 0);
        builder.append("|");
        builder.append(rRoomNameLabelPrivate);
        return builder.toString();
    }

    /**
     * Returns the resolver's cursor directly, with no exception handling; the caller must close
     * it.
     */
    public Cursor queryRecentSearch(Context context) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("query_recent_search", String.valueOf(true)).build();
        return context.getContentResolver().query(uri, null, null, null, null);
    }

    /**
     * Deletes through the clear_recent_search flag with no selection.
     */
    public void clearRecentSearch(Context context) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("clear_recent_search", String.valueOf(true)).build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Does nothing when MessengerCenterService reports server version zero. Otherwise the update
     * carries no values, so the flag and the room id alone define the change.
     */
    public void markAllMessagesAsRead(Context context, long rRoomId) {

        if (MessengerCenterService.isServerVersionZero(context)) {
            return;
        }

        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomId + "").buildUpon().appendQueryParameter("update_all_message_as_readed", String.valueOf(true)).build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * Uses the same version-zero guard as markAllMessagesAsRead, but addresses the room by key and
     * uses a different flag.
     */
    public void markAllMessagesAsReadByRoomKey(Context context, String rRoomKey) {
        if (MessengerCenterService.isServerVersionZero(context)) {
            return;
        }
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_all_message_as_readed_room_key", String.valueOf(true)).build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * Builds a local outgoing text message and inserts it. Status is fixed at 3, the read flag at
     * 1 and the create date at a constant; only sendStatus comes from the caller.
     */
    public void insertSendingMessage(Context context, long rID, String msg_dt_id, String msg_dt_userkey, String emoticon, String body, int sendStatus) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("insert_message_sending", String.valueOf(true)).build();
        Message2 sendMessage = new Message2();
        sendMessage.setRemoteId(rID);
        sendMessage.setClientId(msg_dt_id);
        sendMessage.setUserKey(msg_dt_userkey);
        sendMessage.setEmoticon(emoticon);
        sendMessage.setBody(body);
        sendMessage.setStatus(3);
        sendMessage.setReadFlag(1);
        sendMessage.setSendStatus(sendStatus);
        // insertFileMessage sets the same constant create date, so both kinds of locally inserted
        // message carry an equal create date.
        sendMessage.setCreateDate(90000000000000L);
        context.getContentResolver().insert(uri, sendMessage.toContentValues());
    }

    /**
     * Inserts an outgoing file message and its file detail in one bulkInsert under the room-key
     * URI. The two ContentValues reach the resolver in array order, message first, then detail.
     */
    public void insertFileMessage(Context context, String rRoomKey, String msg_dt_id, String msg_dt_userkey, String filePath, String fileName, long filesize, String fileType, int status, int applicationId) {
        Message2 sendMessage = new Message2();
        sendMessage.setUserKey(msg_dt_userkey);
        sendMessage.setClientId(msg_dt_id);
        sendMessage.setCreateDate(90000000000000L);
        sendMessage.setStatus(3);
        sendMessage.setBody(fileName);
        sendMessage.setReadFlag(1);
        // The numeric message type is derived from the fileType text by Message2.parseType.
        sendMessage.setType(Message2.parseType(fileType));
        sendMessage.setThirdPartyId(applicationId);
        sendMessage.setSendStatus(status);

        MessageDetail fileDetail = new MessageDetail();
        fileDetail.setFileName(fileName);
        fileDetail.setFileSize(filesize);
        // The detail starts with status 0, an empty address and port 0; filePath is the caller's
        // local path.
        fileDetail.setStatus(0);
        fileDetail.setFilePath(filePath);
        fileDetail.setAddress("");
        fileDetail.setPort(0);

        // Exactly two entries: index 0 is the message and index 1 is its detail.
        ContentValues[] contentValues = new ContentValues[2];
        contentValues[0] = sendMessage.toContentValues();
        contentValues[1] = fileDetail.toContentValues();
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("insert_message_file_ver2", String.valueOf(true)).build();
        context.getContentResolver().bulkInsert(uri, contentValues);
    }

    /**
     * Selects the account's rooms whose rStatus is 1, using bound arguments, so the account id is
     * passed as text. Returns an empty list, never null, when nothing matches.
     */
    public List<String> getJoinedRoomKeys(Context context, long accountID) {
        Vector<String> roomKeyList = new Vector<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChatRoom.ROOMS_URI, null, "rAccID= ? AND rStatus= ?", new String[]{accountID + "", "1"}, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    roomKeyList.add(cursor.getString(cursor.getColumnIndex("rRoomKey")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return roomKeyList;
    }

    /**
     * Collects msg_dt_file_key from each row of the room's file-message query and skips null or
     * empty keys. A failed query yields an empty list, because the helper then returns null.
     */
    public ArrayList<String> getFileKeysByRoomId(Context context, long msg_rID) {

        ArrayList<String> fileKeys = new ArrayList<>();

        Cursor cursor = null;
        try {
            // getInstance() returns this same singleton, so the call behaves like calling the
            // private helper directly.
            cursor = getInstance().queryAllFileMsgByRoomId(context, msg_rID);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String fileKey = cursor.getString(cursor.getColumnIndex("msg_dt_file_key"));
                    if (!TextUtils.isEmpty(fileKey)) {
                        fileKeys.add(fileKey);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return fileKeys;
    }

    /**
     * Private helper that returns null instead of throwing; getFileKeysByRoomId closes the cursor
     * it returns.
     */
    private Cursor queryAllFileMsgByRoomId(Context context, long roomId) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomId + "").buildUpon().appendQueryParameter("query_all_file_msg_by_room_id", "true").build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * An empty or null key returns null without querying.
     */
    public ChatRoom getFullRoomByRoomKey(Context context, String rRoomKey) {
        if (TextUtils.isEmpty(rRoomKey)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, rRoomKey).buildUpon().appendQueryParameter("query_full_room_by_room_key", String.valueOf(true)).build();
        ChatRoom chatRoom = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // Each row carries both room columns and one member's columns. The room is built from
            // the first row only, and every row, the first included, contributes a RoomDetail.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    if (chatRoom == null) {
                        chatRoom = new ChatRoom(cursor);
                        chatRoom.setMembers(new Vector<RoomDetail>());
                    }
                    RoomDetail roomDetail = new RoomDetail(cursor);
                    // Rows that RoomDetail.isValid rejects are skipped, so a room with no valid
                    // member comes back with an empty member list rather than null.
                    if (roomDetail.isValid()) {
                        chatRoom.getMembers().add(roomDetail);
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatRoom;
    }

    /**
     * Maps each row of the query_all_fire_room query to a ChatRoom in cursor order, and returns an
     * empty vector when there are none.
     */
    public Vector<ChatRoom> getAllFireRooms(Context context) {
        Vector<ChatRoom> rooms = new Vector<>();
        Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("query_all_fire_room", String.valueOf(true)).build();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ChatRoom chatRoom = new ChatRoom(cursor);
                    rooms.add(chatRoom);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rooms;
    }

    /**
     * Reads a room's members by key through the Message2 URI, one RoomDetail per row. Unlike
     * getFullRoomByRoomKey, it does no isValid check.
     */
    public Vector<RoomDetail> getRoomDetails(Context context, String roomKey) {
        Vector<RoomDetail> vector = new Vector<>();
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon()
                .appendQueryParameter("query_room_detail_by_room_key", String.valueOf(true)).build();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if ((cursor != null) && (cursor.moveToFirst())) {
                do {
                    RoomDetail room = new RoomDetail(cursor);
                    vector.add(room);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return vector;
    }

    /**
     * Returns the rRoomTag column of each row as read, so null values in that column appear as
     * null entries.
     */
    public ArrayList<String> getAllRoomTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();
        Uri uri = ChatRoom.ROOMS_URI.buildUpon().appendQueryParameter("query_all_room_tag_list", String.valueOf(true)).build();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    tags.add(cursor.getString(cursor.getColumnIndex("rRoomTag")));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return tags;
    }

    /**
     * Photo messages of a room next to an anchor time: "begin" the ones before it, "end" the ones
     * after it, newest first, at most limit rows. Null when the query fails.
     */
    public Cursor queryPhotoFiles(Context context, String roomKey, long anchorTime, int limit, String beginOrEnd) {
        Cursor cursor = null;
        try {
            // A null room key is sent as an empty string, and every argument travels as a query
            // parameter rather than in the selection.
            Uri uri = Message2.CONTENT_URI.buildUpon()
                    .appendQueryParameter("query_all_photo_file_list_by_room_key_ver2", String.valueOf(true))
                    .appendQueryParameter("fl_extra_room_key", roomKey == null ? "" : roomKey)
                    .appendQueryParameter("fl_extra_mid_time", String.valueOf(anchorTime))
                    .appendQueryParameter("fl_extra_count_time", String.valueOf(limit))
                    .appendQueryParameter("fl_extra_begin_or_end", beginOrEnd)
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Pages bookmarks by flMsgId in descending order with the same offset,count LIMIT as the
     * message queries. The selection has no filter: the room is chosen by the EXTRA_ROOM_KEY
     * parameter and the time by the path segment.
     */
    public Cursor queryBookmarkList(Context context, String rRoomKey, int iCntLimit, int iLimit, long currentTime) {
        Cursor cursor = null;
        try {
            // The selection starts with ' ORDER BY' rather than a condition; for example,
            // iCntLimit 0 and iLimit 50 give ' ORDER BY flMsgId DESC LIMIT 0,50'.
            StringBuilder sb = new StringBuilder();
            sb.append(" ORDER BY ");
            sb.append("flMsgId");
            sb.append(" DESC");
            if (iLimit > 0) {
                sb.append(" LIMIT ");
                sb.append(iCntLimit);
                sb.append(",");
                sb.append(iLimit);
            }
            String selection = sb.toString();
            // A null room key is sent as an empty string, as in queryPhotoFiles.
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, currentTime + "").buildUpon()
                    .appendQueryParameter("query_all_msg_bookmark_list_by_room_key_ver2", String.valueOf(true))
                    .appendQueryParameter("EXTRA_ROOM_KEY", rRoomKey == null ? "" : rRoomKey)
                    .build();
            cursor = context.getContentResolver().query(uri, null, selection, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns null when no row matches. Otherwise it reads the first row into a five-entry vector
     * whose fixed positions callers index: file name, sender user key, status as decimal text,
     * local file path and server file path.
     */
    public Vector<String> getFileDetailByFileKey(Context context, String messageKey, String dateTime) {
        Vector<String> list = null;
        Cursor cursor = null;
        try {
            // The path is CONTENT_URI/messageKey/dateTime with the
            // query_message_detail_by_file_key flag.
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Message2.CONTENT_URI, messageKey), dateTime).buildUpon()
                    .appendQueryParameter("query_message_detail_by_file_key", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String msg_dt_file_name = cursor.getString(cursor.getColumnIndex("msg_dt_file_name"));
                String msg_userKey = cursor.getString(cursor.getColumnIndex("msg_userKey"));
                int msg_dt_status = cursor.getInt(cursor.getColumnIndex("msg_dt_status"));
                String msg_dt_file_path = cursor.getString(cursor.getColumnIndex("msg_dt_file_path"));
                String msg_dt_http_server_file_path = cursor.getString(cursor.getColumnIndex("msg_dt_http_server_file_path"));
                list = new Vector<>();
                list.add(msg_dt_file_name);
                list.add(msg_userKey);
                list.add(msg_dt_status + "");
                list.add(msg_dt_file_path);
                // A null or empty server path becomes '', so position 4 is never null, while
                // positions 0, 1 and 3 carry column values as read.
                list.add(TextUtils.isEmpty(msg_dt_http_server_file_path) ? "" : msg_dt_http_server_file_path);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Works like getFileDetailByFileKey, but is addressed by room key and number key. It returns
     * four entries: detail id, file name, user key and status as text, or null when no row
     * matches.
     */
    public Vector<String> getMessageDetailByNumberKey(Context context, String rRoomKey, String numberKey) {
        Vector<String> list = null;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey), numberKey).buildUpon()
                    .appendQueryParameter("query_message_detail_by_msg_number_roomkey", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String msg_dt_id = cursor.getString(cursor.getColumnIndex("msg_dt_id"));
                String msg_dt_file_name = cursor.getString(cursor.getColumnIndex("msg_dt_file_name"));
                String msg_userKey = cursor.getString(cursor.getColumnIndex("msg_userKey"));
                int msg_dt_status = cursor.getInt(cursor.getColumnIndex("msg_dt_status"));
                list = new Vector<>();
                list.add(msg_dt_id);
                list.add(msg_dt_file_name);
                list.add(msg_userKey);
                list.add(msg_dt_status + "");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Queries the room by numeric id with a plain path segment and no operation flag; returns null
     * when absent.
     */
    public ChatRoom getRoom(Context context, long rRoomId) {
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, rRoomId + "");
        ChatRoom chatRoom = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                chatRoom = new ChatRoom(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return chatRoom;
    }

    /**
     * True only when a row exists and its status is 1, so a missing room reads as inactive.
     */
    public boolean isRoomActive(Context context, long rRoomId) {
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, rRoomId + "");
        boolean active = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                active = new ChatRoom(cursor).getStatus() == 1;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return active;
    }

    /**
     * An empty key returns null; otherwise the first row of the room-by-key query becomes the
     * ChatRoom.
     */
    public ChatRoom findRoomByRoomKey(Context context, String rRoomKey) {
        if (TextUtils.isEmpty(rRoomKey)) {
            return null;
        }
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, rRoomKey).buildUpon()
                .appendQueryParameter("query_room_id_by_room_key", String.valueOf(true)).build();
        ChatRoom room = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                room = new ChatRoom(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return room;
    }

    /**
     * The room whose group call key is the given group SIP number, or null.
     */
    public ChatRoom findRoomByGroupNumber(Context context, String groupSipNumber) {
        // An empty or null number returns null before any query. The number is bound as an
        // argument of the rGroupCallKey selection, and only the first match is used.
        if (TextUtils.isEmpty(groupSipNumber)) {
            return null;
        }
        ChatRoom room = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(ChatRoom.ROOMS_URI, null, "rGroupCallKey = ?", new String[]{groupSipNumber}, null);
            if (cursor != null && cursor.moveToFirst()) {
                room = new ChatRoom(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return room;
    }

    /**
     * The room name goes in as a path segment with the query_room_id_by_room_name flag; there is
     * no empty check here, and only the first matching row is used.
     */
    public ChatRoom findRoomByRoomName(Context context, String roomName) {
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, roomName).buildUpon()
                .appendQueryParameter("query_room_id_by_room_name", String.valueOf(true)).build();
        ChatRoom room = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                room = new ChatRoom(cursor);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return room;
    }

    /**
     * Returns null when AccountStore finds no active account. keyOfTargetUser must not be null,
     * because equals is called on it.
     */
    public ChatRoom findRoomForUser(Context context, String keyOfTargetUser) {
        Account acc = AccountStore.findActive(context);
        if (acc == null) {
            return null;
        }
        ChatRoom chatRoom = null;
        // When the target is the account's own user, rooms come from the my-room query and the one
        // with the largest last server message time wins. On equal times the earlier row is kept,
        // because the comparison is strict.
        if (keyOfTargetUser.equals(acc.getUserKey())) {
            Uri targetRoomUri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, keyOfTargetUser).buildUpon()
                    .appendQueryParameter("query_my_room_active_by_user_key", String.valueOf(true)).build();
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(targetRoomUri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ChatRoom temp = new ChatRoom(cursor);
                        if (chatRoom == null) {
                            chatRoom = temp;
                        } else if (chatRoom.getLastServerMsgTime() < temp.getLastServerMsgTime()) {
                            chatRoom = temp;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        else {

            // Any other user is looked up as a one-element list, so findRoomForUsers adds the
            // account's own key and may return a group room shared with that user.
            ArrayList<String> keyTargetUserList = new ArrayList<>();
            keyTargetUserList.add(keyOfTargetUser);
            chatRoom = findRoomForUsers(context, keyTargetUserList);
        }
        return chatRoom;
    }

    /**
     * Finds the active chat room shared by the given users and the current account.
     * A group room is preferred; among several candidates the newest one wins.
     *
     * @param context
     * @param keyTargetUsers
     * @return
     */
    public ChatRoom findRoomForUsers(Context context, List<String> keyTargetUsers) {

        // Prepare invited users.
        Vector<String> users = new Vector<>(keyTargetUsers);
        // The caller's list is copied, so adding the account key leaves it unchanged. The key is
        // added only when an active account exists and the key is not already listed, which keeps
        // it from appearing twice.
        Account acc = AccountStore.findActive(context);
        if (acc != null && !users.contains(acc.getUserKey())) {
            users.add(acc.getUserKey());
        }

        // Format the user keys as a quoted, comma separated list
        StringBuilder strUserKeyList = new StringBuilder();
        // Each key is quoted and escaped by DatabaseUtils.sqlEscapeString, and every key but the
        // last gets a trailing comma: users A and B with account C give 'A','B','C'.
        for (int i = 0; i < users.size() - 1; i++) {
            strUserKeyList.append(DatabaseUtils.sqlEscapeString(String.valueOf(users.get(i))));
            strUserKeyList.append(",");
        }
        // An empty list with no active account leaves the string empty and sends 0 as the user
        // count.
        if (users.size() > 0) {
            strUserKeyList.append(DatabaseUtils.sqlEscapeString(String.valueOf(users.get(users.size() - 1))));
        }

        Cursor cursor = null;
        ChatRoom anyRoom = null;
        ChatRoom groupRoom = null;
        try {
            // The path segment is the user count after the account key was added, and the
            // selection is the quoted list, so both describe the same set.
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, users.size() + "").buildUpon()
                    .appendQueryParameter("query_room_active_by_list_user_key", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, strUserKeyList.toString(), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ChatRoom pRoom = new ChatRoom(cursor);
                    // anyRoom tracks the newest room of any type by getLastServerMsgTime; on a
                    // tie, the earlier row stays.
                    if (anyRoom == null) {
                        anyRoom = pRoom;
                    } else if (anyRoom.getLastServerMsgTime() < pRoom.getLastServerMsgTime()) {
                        anyRoom = pRoom;
                    }
                    // Group rooms are tracked separately under the same newest-wins rule.
                    if (pRoom.isUserGroupType()) {
                        if (groupRoom == null) {
                            groupRoom = pRoom;
                        } else if(groupRoom != null && groupRoom.getLastServerMsgTime() < pRoom.getLastServerMsgTime()) {
                            groupRoom = pRoom;
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // A group room wins even when a non-group room is newer: a non-group room at time 200
        // loses to a group room at time 100.
        if(groupRoom != null){
            return groupRoom;
        }else {
            return anyRoom;
        }
    }

    /**
     * Runs the same query as findRoomForUsers with the same key list and count, but returns the
     * first row as delivered, with no group preference and no time comparison.
     */
    public ChatRoom findFirstRoomForUsers(Context context, List<String> keyTargetUsers) {
        Vector<String> users = new Vector<>(keyTargetUsers);
        Account acc = AccountStore.findActive(context);
        if (acc != null && !users.contains(acc.getUserKey())) {
            users.add(acc.getUserKey());
        }

        StringBuilder strUserKeyList = new StringBuilder();
        for (int i = 0; i < users.size() - 1; i++) {
            strUserKeyList.append(DatabaseUtils.sqlEscapeString(String.valueOf(users.get(i))));
            strUserKeyList.append(",");
        }
        if (users.size() > 0) {
            strUserKeyList.append(DatabaseUtils.sqlEscapeString(String.valueOf(users.get(users.size() - 1))));
        }

        ChatRoom chatRoom = null;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, users.size() + "").buildUpon()
                    .appendQueryParameter("query_room_active_by_list_user_key", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, strUserKeyList.toString(), null, null);
            if (cursor != null && cursor.moveToFirst()) {
                chatRoom = new ChatRoom(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return chatRoom;
    }

    /**
     * Returns 0 without querying when the server version is zero; otherwise returns column 0 of
     * the first row, or 0 if the cursor is empty.
     */
    public int getUnreadMessageCountAllRooms(Context context) {
        if (MessengerCenterService.isServerVersionZero(context)) {
            return 0;
        }
        int count = 0;
        Cursor cursor = null;
        try {
            Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("query_unread_message_all_room_ver2", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Picks the unread query by server version: version zero uses query_unread_room_ver1, version
     * one uses query_unread_room_ver2, and any other version returns 0 without querying.
     */
    public int getUnreadCount(Context context, long rRoomId) {
        Cursor cursor = null;
        int count = 0;

        try {
            Uri queryUri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomId + "");
            if (MessengerCenterService.isServerVersionZero(context)) {
                queryUri = queryUri.buildUpon().appendQueryParameter("query_unread_room_ver1", String.valueOf(true)).build();
            } else if (MessengerCenterService.isServerVersionOne(context)) {
                queryUri = queryUri.buildUpon().appendQueryParameter("query_unread_room_ver2", String.valueOf(true)).build();
            } else {
                // The finally block still runs on this return, finding the cursor still null.
                return count;
            }
            cursor = context.getContentResolver().query(queryUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The count is column 0 of the first row; an empty cursor leaves it at 0.
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * Both branches also set rRoomNameLabelPreviousAlias to the same title; isPublic only decides
     * whether the public or the private label is written alongside it.
     */
    public void updateRoomName(Context context, String rRoomKey, boolean isPublic, String title) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_a_room_name_by_room_key", String.valueOf(true)).build();
        ContentValues contentValues = new ContentValues();
        if (isPublic) {
            contentValues.put("rRoomNameLabelPreviousAlias", title);
            contentValues.put("rRoomNameLabelPublic", title);
        } else {
            contentValues.put("rRoomNameLabelPreviousAlias", title);
            contentValues.put("rRoomNameLabelPrivate", title);
        }
        context.getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * Writes the same columns as the key-based overload, but addresses the room by id with the
     * update_a_room_name_by_room_id flag.
     */
    public void updateRoomName(Context context, long rRoomId, boolean isPublic, String title) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomId + "").buildUpon().appendQueryParameter("update_a_room_name_by_room_id", String.valueOf(true)).build();
        ContentValues contentValues = new ContentValues();
        if (isPublic) {
            contentValues.put("rRoomNameLabelPreviousAlias", title);
            contentValues.put("rRoomNameLabelPublic", title);
        } else {
            contentValues.put("rRoomNameLabelPreviousAlias", title);
            contentValues.put("rRoomNameLabelPrivate", title);
        }
        context.getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * Writes only rRoomPushAlert through the room-by-key update flag.
     */
    public void updateRoomPushAlert(Context context, String rRoomKey, int pushAlert) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_a_room_name_by_room_key", String.valueOf(true)).build();
        ContentValues contentValues = new ContentValues();
        contentValues.put("rRoomPushAlert", pushAlert);
        context.getContentResolver().update(uri, contentValues, null, null);
    }

    /**
     * The room key is sent as the EXTRA_ROOM_KEY parameter, and a null or empty key becomes ''.
     */
    public void clearBookmarkList(Context context, String roomkey) {
        Uri uri = Message2.CONTENT_URI.buildUpon()
                .appendQueryParameter("clear_msg_bookmark_list", String.valueOf(true))
                .appendQueryParameter("EXTRA_ROOM_KEY", TextUtils.isEmpty(roomkey) ? "" : roomkey)
                .build();

        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Uses a separate flag from clearBookmarkList and takes no room argument.
     */
    public void resetBookmarkList(Context context) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("clear_reset_msg_bookmark_list", String.valueOf(true)).build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * The path is CONTENT_URI/roomKey/userKey/sendingTime, and the insert carries no values. The
     * result is true when the returned URI's last segment parses to a number above zero; a null
     * result or a non-numeric segment throws rather than returning false.
     */
    public boolean insertSendingMessageWithoutDuplicate(Context context, String rRoomKey, String sendingTime, String userKey) {
        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey), userKey), sendingTime)
                .buildUpon().appendQueryParameter("insert_sending_message_without_dupplicate", String.valueOf(true)).build();
        Uri resultUri = context.getContentResolver().insert(uri, null);
        return Integer.parseInt(resultUri.getLastPathSegment()) > 0;
    }

    /**
     * Returns null when either key is empty or when no row matches.
     */
    public Message2 getFileMessageByNumberKey(Context context, String rRoomKey, String dateTime) {
        String roomKey = rRoomKey;
        if (TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(dateTime))
            return null;
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Message2.CONTENT_URI, roomKey), dateTime).buildUpon()
                    .appendQueryParameter("query_msg_file_by_room_key_number_key", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The same row is read twice, as a Message2 and as its MessageDetail, and the
                // detail is attached with setFile.
                Message2 sendMessage = new Message2(cursor);
                MessageDetail fileDetail = new MessageDetail(cursor);
                sendMessage.setFile(fileDetail);
                return sendMessage;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Has no empty-key check, unlike getFileMessageByNumberKey, and reads only message columns,
     * with no file detail attached.
     */
    public Message2 getMessageTextByNumberKey(Context context, String rRoomKey, String numberKey) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey), numberKey).buildUpon()
                    .appendQueryParameter("query_msg_text_by_room_key_number_key", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Message2(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Plain id path with no flag; returns null when absent.
     */
    public Message2 getMessage(Context context, long msgId) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, msgId + "");
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return new Message2(cursor);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns '' rather than null when no row matches; a null rd_u_name value is returned as read.
     */
    public String getContactName(Context context, long rRoomId, String userKey) {
        String name = "";
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(ChatRoom.ROOMS_URI, rRoomId + ""), userKey).buildUpon()
                    .appendQueryParameter("query_contact_name_by_room_id_userkey", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("rd_u_name"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Inserts the recent search item's ContentValues under the insert_recent_search_item flag; the
     * returned URI is not used.
     */
    public void insertRecentSearch(Context context, com.miraria.globalmessenger.provider.RecentSearch recent) {
        Uri uri = Message2.CONTENT_URI.buildUpon()
                .appendQueryParameter("insert_recent_search_item", String.valueOf(true)).build();
        context.getContentResolver().insert(uri, recent.toContentValues());
    }

    /**
     * Only msg_send_status changes, and the given id becomes updateMessageById's path segment.
     */
    public void updateSendStatus(Context context, long rRoomId, int sendStatus) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("msg_send_status", sendStatus);
        updateMessageById(context, rRoomId, contentValues);
    }

    /**
     * Adds msg_numberKey to the caller's ContentValues, so the passed object is changed. The
     * number key travels in the values, and the room key in the path.
     */
    private void updateMessageDetailByNumberKey(Context context, String rRoomKey, String rLastServerMsgNumber, ContentValues values) {
        values.put("msg_numberKey", rLastServerMsgNumber);
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_a_message_detail_by_room_key_number_key", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Updates detail columns of the message with this id; which columns change depends entirely on
     * the values passed.
     */
    public void updateMessageDetailById(Context context, long msgId, ContentValues values) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, msgId + "").buildUpon().appendQueryParameter("update_a_message_detail_by_id", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Sets only msg_dt_status on the detail found by room key and number key.
     */
    public void updateFileStatusByNumberKey(Context context, String rRoomKey, String rLastServerMsgNumber, int status) {
        ContentValues values = new ContentValues();
        values.put("msg_dt_status", status);
        updateMessageDetailByNumberKey(context, rRoomKey, rLastServerMsgNumber, values);
    }

    /**
     * Works like the four-argument overload, but also writes msg_dt_support_clouddisk.
     */
    public void updateFileStatusByNumberKey(Context context, String rRoomKey, String rLastServerMsgNumber, int status, int isSupportCloudDisk) {
        ContentValues values = new ContentValues();
        values.put("msg_dt_status", status);
        values.put("msg_dt_support_clouddisk", isSupportCloudDisk);
        updateMessageDetailByNumberKey(context, rRoomKey, rLastServerMsgNumber, values);
    }

    /**
     * Generic update of a message by id, used by updateSendStatus and updateMessagePreview.
     */
    public void updateMessageById(Context context, long rID, ContentValues values) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rID + "").buildUpon().appendQueryParameter("update_a_message_by_id", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Writes all four preview columns together; url goes into msg_preview_image_path, and a null
     * argument is stored as null.
     */
    public void updateMessagePreview(Context context, long rID, String title, String url, String description, String canonicalUrl) {
        ContentValues values = new ContentValues();

        values.put("msg_preview_title", title);
        values.put("msg_preview_desc", description);
        values.put("msg_preview_image_path", url);
        values.put("msg_preview_canonicalUrl", canonicalUrl);

        updateMessageById(context, rID, values);
    }

    /**
     * Detail update addressed by the file key in the path; both updateFileStatus overloads go
     * through it.
     */
    public void updateMessageDetailByFileKey(Context context, String fileKey, ContentValues values) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, fileKey).buildUpon().appendQueryParameter("update_a_message_detail_by_file_key", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Sets the status and the cloud-disk support flag, and leaves the stored file path as it was.
     */
    public void updateFileStatus(Context context, String fileKey, int status, int isSupportCloudDisk) {
        ContentValues values = new ContentValues();
        values.put("msg_dt_status", status);
        values.put("msg_dt_support_clouddisk", isSupportCloudDisk);
        updateMessageDetailByFileKey(context, fileKey, values);
    }

    /**
     * Also overwrites msg_dt_file_path with filePath.
     */
    public void updateFileStatus(Context context, String fileKey, int status, String filePath, int isSupportCloudDisk) {
        ContentValues values = new ContentValues();
        values.put("msg_dt_status", status);
        values.put("msg_dt_file_path", filePath);
        values.put("msg_dt_support_clouddisk", isSupportCloudDisk);
        updateMessageDetailByFileKey(context, fileKey, values);
    }

    /**
     * No values are sent, so the flag and the room key alone describe the change.
     */
    public void updateAllMessageReadByRoomKey(Context context, String roomKey) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon().appendQueryParameter("update_all_message_read_by_room_key_ver2", String.valueOf(true)).build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * Issued as an update with no values, under the room key.
     */
    public void sendAllReadByRoomKey(Context context, String roomKey) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon().appendQueryParameter("query_all_unread_msg_and_send_all_read_by_room_key", String.valueOf(true)).build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * All three keys travel in the ContentValues on the bare URI, not in the path.
     */
    public void updateMessagesReadWithTimestamp(Context context, String rRoomKey, String userKey, long createDate) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("query_all_msg_read_with_time_stamp_and_remove_count", String.valueOf(true)).build();
        ContentValues values = new ContentValues();
        values.put("rRoomKey", rRoomKey);
        values.put("msg_userKey", userKey);
        values.put("msg_create_date", createDate);
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Sends keys in batches of at most 20. Each key is escaped and quoted, keys are joined by
     * commas, and each batch is one update. For example, 45 keys give batches of 20, 20 and 5, and
     * an empty list sends nothing.
     */
    public void updateRoomTag(Context context, List<String> rRoomKeys, String roomName) {
        StringBuilder roomKeysStr = new StringBuilder();
        int updateLimit = 20;
        int index = 0;
        for (int i = 0; i < rRoomKeys.size(); i++) {
            index++;
            String roomkey = rRoomKeys.get(i);
            roomKeysStr.append(DatabaseUtils.sqlEscapeString(String.valueOf(roomkey)));
            roomKeysStr.append(",");
            // A full batch drops its trailing comma and is sent; then the builder and the counter
            // reset before the next key.
            if (index >= updateLimit) {
                if (roomKeysStr.lastIndexOf(",") == roomKeysStr.length() - 1)
                    roomKeysStr.delete(roomKeysStr.length() - 1, roomKeysStr.length());
                updateRoomTagByRoomKeys(context, roomKeysStr.toString(), roomName);
                roomKeysStr.setLength(0);
                index = 0;
            }
        }
        // Sends keys left over from an unfilled batch. When the count is a multiple of 20, the
        // builder is empty here and nothing more is sent.
        if (roomKeysStr.length() > 0) {
            if (roomKeysStr.lastIndexOf(",") == roomKeysStr.length() - 1)
                roomKeysStr.delete(roomKeysStr.length() - 1, roomKeysStr.length());
            updateRoomTagByRoomKeys(context, roomKeysStr.toString(), roomName);
            roomKeysStr.setLength(0);
        }
    }

    /**
     * The comma-joined quoted key list is the path segment and the tag is the param_data
     * parameter; an empty list returns without an update.
     */
    private void updateRoomTagByRoomKeys(Context context, String strRoomKeys, String tag) {
        if (TextUtils.isEmpty(strRoomKeys)) {
            return;
        }
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, strRoomKeys).buildUpon().appendQueryParameter("update_room_tag_by_room_key_list", String.valueOf(true))
                .appendQueryParameter("param_data", tag)
                .build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * Sets msg_numberKey on the message found by room key, through the same flag used by
     * updateMessageCreateDate and updateMessageByNumberKey.
     */
    public void updateMessageNumberKey(Context context, String rRoomKey, String rLastServerMsgNumber) {
        ContentValues values = new ContentValues();
        values.put("msg_numberKey", rLastServerMsgNumber);
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_a_message_by_room_key_number_key", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Writes the create date together with the number key through the same room-key flag.
     */
    public void updateMessageCreateDate(Context context, String rRoomKey, String rLastServerMsgNumber, long rTime) {
        ContentValues values = new ContentValues();
        values.put("msg_create_date", rTime);
        values.put("msg_numberKey", rLastServerMsgNumber);
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon().appendQueryParameter("update_a_message_by_room_key_number_key", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * The room key and the last number both travel in the values, while the URI carries only the
     * flag.
     */
    public void updateRoomLastMessageDeleted(Context context, String rRoomKey, String rLastServerMsgNumber) {
        ContentValues values = new ContentValues();
        values.put("rRoomKey", rRoomKey);
        values.put("rLastServerMsgNumber", rLastServerMsgNumber);

        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("update_a_room_last_message_delete_with_msg_number", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Returns the row count that the resolver reports for the delete.
     */
    public int deleteMessageByBookmarkKey(Context context, String rMSBMBookmarkKey) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rMSBMBookmarkKey).buildUpon().appendQueryParameter("delete_msg_by_bookmark_key", String.valueOf(true)).build();
        return context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Applies the update_all_message_interrupt flag with no values or selection.
     */
    public void interruptAllMessages(Context context) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("update_all_message_interrupt", String.valueOf(true)).build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * Same shape as moveRoomToHistory, but with no room segment and a different flag.
     */
    public void moveAllRoomsToHistory(Context context) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("update_room_to_history", String.valueOf(true)).build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * Addresses one room by id in the path.
     */
    public void moveRoomToHistory(Context context, long rID) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rID + "").buildUpon().appendQueryParameter("update_a_room_to_history", String.valueOf(true)).build();
        context.getContentResolver().update(uri, null, null, null);
    }

    /**
     * The path is ROOMS_URI/roomKey/status/flag/type/option, with all five as segments in that
     * order, and values holds the rows for bulkInsert. saveAlias true sends 'true' as
     * param_alias_saved_it; false sends an empty string.
     */
    public void insertRoomDetails(Context context, String rRoomKey, ContentValues[] values, int roomStatus, int roomFlag, String roomType, int roomOption, boolean saveAlias, String aliasPrivate, String aliasPublic) {
        Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(ChatRoom.ROOMS_URI, rRoomKey), roomStatus + ""), roomFlag + ""), "" + roomType), roomOption + "")
                .buildUpon().appendQueryParameter("insert_room_detail", String.valueOf(true))
                .appendQueryParameter("param_alias_private", aliasPrivate)
                .appendQueryParameter("param_alias_public", aliasPublic)
                .appendQueryParameter("param_alias_saved_it", saveAlias ? "true" : "")
                .build();
        context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * Defaults are flag 0, type 'ROOM_TYPE_NONE', option -999, no alias save, and empty private
     * and public aliases.
     */
    public void insertRoomDetails(Context context, String rRoomKey, ContentValues[] values, int roomStatus) {
        insertRoomDetails(context, rRoomKey, values, roomStatus, 0, "ROOM_TYPE_NONE", -999, false, "", "");
    }

    /**
     * Converts each message, in list order, into one ContentValues entry; an empty list sends an
     * empty array.
     */
    public void insertRoomInvite(Context context, String roomKey, List<Message2> sendMessages) {
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, roomKey).buildUpon().appendQueryParameter("insert_room_invite", String.valueOf(true)).build();
        ContentValues[] values = new ContentValues[sendMessages.size()];
        for (int i = 0; i < sendMessages.size(); i++) {
            values[i] = sendMessages.get(i).toContentValues();
        }
        context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * Same conversion as insertRoomInvite, sent under the insert_room_invite_ver2 flag.
     */
    public void insertRoomInviteV2(Context context, String roomKey, List<Message2> sendMessages) {
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, roomKey).buildUpon().appendQueryParameter("insert_room_invite_ver2", String.valueOf(true)).build();
        ContentValues[] values = new ContentValues[sendMessages.size()];
        for (int i = 0; i < sendMessages.size(); i++) {
            values[i] = sendMessages.get(i).toContentValues();
        }
        context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * A single insert of the message's values under the room key with the
     * insert_message_board_info_ver2 flag.
     */
    public void insertMessageBoardInfo(Context context, String roomKey, Message2 sendMessage) {
        Uri uri = Uri.withAppendedPath(ChatRoom.ROOMS_URI, roomKey).buildUpon().appendQueryParameter("insert_message_board_info_ver2", String.valueOf(true)).build();
        ContentValues values = sendMessage.toContentValues();
        context.getContentResolver().insert(uri, values);
    }

    /**
     * Adds msg_numberKey to the caller's ContentValues before the update, so the passed object
     * keeps that entry afterwards.
     */
    public void updateMessageByNumberKey(Context context, String roomKey, String msgNumber, ContentValues values) {
        values.put("msg_numberKey", msgNumber);
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomKey).buildUpon()
                .appendQueryParameter("update_a_message_by_room_key_number_key", String.valueOf(true)).build();
        context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Builds at most one key per file row, chosen by msg_third_party_id. Id 1 gives
     * MessageDetail.formatThumbnailKey of msg_userKey and the row's msg_numberKey, id 2 gives the
     * row's msg_dt_file_key, and any other id adds nothing.
     */
    public ArrayList<String> getNonTcpFileKeys(Context context, String msg_userKey, long msg_rID) {
        ArrayList<String> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getInstance().queryAllFileMsgNonTcpByRoomId(context, msg_rID);
            if (cursor != null && cursor.moveToFirst()) {
                int thirdPartyId;
                do {
                    String fileKey = cursor.getString(cursor.getColumnIndex("msg_dt_file_key"));
                    thirdPartyId = cursor.getInt(cursor.getColumnIndex("msg_third_party_id"));
                    String msg_text = cursor.getString(cursor.getColumnIndex("msg_numberKey"));

                    if (thirdPartyId == 1) {

                        // Rows with an empty number key or file key are skipped, so the list can
                        // be shorter than the cursor.
                        if (!TextUtils.isEmpty(msg_text)) {
                            result.add(MessageDetail.formatThumbnailKey(msg_userKey, msg_text));
                        }
                    } else if (thirdPartyId == 2) {

                        if (!TextUtils.isEmpty(fileKey)) {
                            result.add(fileKey);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }


    /**
     * Same shape as queryAllFileMsgByRoomId but with the non-tcp flag; returns null on exception.
     */
    private Cursor queryAllFileMsgNonTcpByRoomId(Context context, long roomId) {
        Cursor cursor = null;
        try {
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, roomId + "").buildUpon().appendQueryParameter("query_all_file_msg_non_tcp_by_room_id", "true").build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Removes files from disk only; the message rows stay. Paths come from the room's file
     * messages of every type.
     */
    public void deleteRoomFiles(Context context, String rRoomKey) {
        Cursor cursor = null;
        try {
            String appDirectory = FileStorage.getRootDir(context);
            Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, rRoomKey).buildUpon()
                    .appendQueryParameter("query_all_file_msg_by_room_key_all_all_type", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String filePath = cursor.getString(cursor.getColumnIndex("msg_dt_file_path"));
                    // The per-row try keeps one failing path from stopping the rest, and the
                    // result of File.delete is ignored.
                    try {
                        // Only files stored inside the app's own directory are removed
                        if (!TextUtils.isEmpty(filePath) && filePath.startsWith(appDirectory)) {
                            File file = new File(filePath);
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes by message id under the file flag.
     */
    public void deleteMessageFileById(Context context, long msgId) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, msgId + "").buildUpon().appendQueryParameter("delete_message_file_by_id", String.valueOf(true)).build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Deletes by message id under the text flag.
     */
    public void deleteMessageTextById(Context context, long msgId) {
        Uri uri = Uri.withAppendedPath(Message2.CONTENT_URI, msgId + "").buildUpon().appendQueryParameter("delete_message_text_by_id", String.valueOf(true)).build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Sends the same query parameters as queryPhotoFiles, but passes rRoomKey as given, with no
     * empty-string substitute for null.
     */
    public Cursor queryPhotoFileList(Context context, String rRoomKey, long rCurrentTime, int iFileNumbers, String option) {
        Cursor cursor = null;
        try {
            Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("query_all_photo_file_list_by_room_key_ver2", String.valueOf(true))
                    .appendQueryParameter("fl_extra_room_key", rRoomKey)
                    .appendQueryParameter("fl_extra_mid_time", rCurrentTime + "")
                    .appendQueryParameter("fl_extra_count_time", iFileNumbers + "")
                    .appendQueryParameter("fl_extra_begin_or_end", option)
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * The path is CONTENT_URI/rID/currentTime/fileType, and paging and order follow
     * queryBookmarkList, by flMsgId descending.
     */
    public Cursor queryMessageFileList(Context context, long rID, int fileType, int iCntLimit, int iLimit, long currentTime) {
        Cursor cursor = null;
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(" ORDER BY ");
            sb.append("flMsgId");
            sb.append(" DESC");
            if (iLimit > 0) {
                sb.append(" LIMIT ");
                sb.append(iCntLimit);
                sb.append(",");
                sb.append(iLimit);
            }
            String selection = sb.toString();
            Uri uri = Uri.withAppendedPath(Uri.withAppendedPath(Uri.withAppendedPath(Message2.CONTENT_URI, rID + ""), currentTime + ""), fileType + "").buildUpon().appendQueryParameter("query_all_msg_file_list_by_room_id_ver2", String.valueOf(true)).build();
            cursor = context.getContentResolver().query(uri, null, selection, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Deletes through the clear_msg_file_list flag with no selection.
     */
    public void clearMessageFileList(Context context) {
        Uri uri = Message2.CONTENT_URI.buildUpon().appendQueryParameter("clear_msg_file_list", String.valueOf(true))
                .build();
        context.getContentResolver().delete(uri, null, null);
    }

    // The names below are the ones callers use for the operations above.

    public Message2 getMessageFileByKeys(Context context, String roomKey, String numberKey) {
        // The third argument becomes the dateTime path segment in getFileMessageByNumberKey, and
        // an empty value there returns null.
        return getFileMessageByNumberKey(context, roomKey, numberKey);
    }

    /**
     * The first argument becomes getFileDetailByFileKey's messageKey path segment.
     */
    public Vector<String> getFileMessageInfo(Context context, String fileKey, String dateTime) {
        return getFileDetailByFileKey(context, fileKey, dateTime);
    }

    /**
     * Returns '' when the member has no row.
     */
    public String getContactNameInRoom(Context context, long roomId, String userKey) {
        return getContactName(context, roomId, userKey);
    }

    public void updateFileStatusByNumber(Context context, String roomKey, String numberKey, int status) {
        // Forwards to the status-only overload, so the cloud-disk column is not touched.
        updateFileStatusByNumberKey(context, roomKey, numberKey, status);
    }

    public void updateFileStatusAndSupport(Context context, String roomKey, String numberKey, int status, int isSupportCloudDisk) {
        // Forwards to the overload that also writes msg_dt_support_clouddisk.
        updateFileStatusByNumberKey(context, roomKey, numberKey, status, isSupportCloudDisk);
    }

    public void updateMessageDateByKey(Context context, String roomKey, String numberKey, long time) {
        // Writes msg_create_date together with msg_numberKey.
        updateMessageCreateDate(context, roomKey, numberKey, time);
    }

    public void updateFilePathStatus(Context context, String fileKey, int status, String filePath, int isSupportCloudDisk) {
        // Also overwrites the stored file path.
        updateFileStatus(context, fileKey, status, filePath, isSupportCloudDisk);
    }

    public void updateMessageByKey(Context context, String roomKey, String numberKey, ContentValues values) {
        // The values object gains a msg_numberKey entry.
        updateMessageByNumberKey(context, roomKey, numberKey, values);
    }

    public void updateMessageFileDetail(Context context, String fileKey, ContentValues values) {
        // Addresses the detail by file key; the overload below addresses it by message id under
        // another flag.
        updateMessageDetailByFileKey(context, fileKey, values);
    }

    public void updateMessageFileDetail(Context context, long msgId, ContentValues values) {
        // Addresses the detail by message id.
        updateMessageDetailById(context, msgId, values);
    }

    public void updateMessageNumber(Context context, String roomKey, String numberKey) {
        // Only msg_numberKey is written.
        updateMessageNumberKey(context, roomKey, numberKey);
    }

    public void updateRoomLastDeleteMsgNumber(Context context, String roomKey, String numberKey) {
        // Both arguments travel in the ContentValues.
        updateRoomLastMessageDeleted(context, roomKey, numberKey);
    }

    public void updateRoomNameLabel(Context context, String roomKey, boolean isPublic, String title) {
        // Forwards to the key-based overload; the previous-alias column is set as well.
        updateRoomName(context, roomKey, isPublic, title);
    }

    public void markAllMessagesInterrupted(Context context) {
        // No values are sent, and all messages fall under the flag.
        interruptAllMessages(context);
    }

    public void markRoomAsHistory(Context context, long roomId) {
        moveRoomToHistory(context, roomId);
    }

    public void markRoomMessagesReadById(Context context, long roomId) {
        // Inherits the version-zero guard and does nothing in that case.
        markAllMessagesAsRead(context, roomId);
    }

    /** Marks the room's unread messages read and has them reported to the server. */
    public void markAllUnreadAsRead(Context context, String roomKey) {
        // An update with no values under the room key.
        sendAllReadByRoomKey(context, roomKey);
    }

    public int getUnreadMessageCount(Context context) {
        // Returns 0 on server version zero.
        return getUnreadMessageCountAllRooms(context);
    }

    public List<String> getActiveRoomKeysForUser(Context context, long accountId) {
        // Takes the account id and returns keys of rooms whose rStatus is 1.
        return getJoinedRoomKeys(context, accountId);
    }

    public ArrayList<String> getDownloadingFileKeys(Context context, long roomId) {
        // Returns the non-empty msg_dt_file_key values of the room's file-message query.
        return getFileKeysByRoomId(context, roomId);
    }

    public ArrayList<String> getFileKeysOrPaths(Context context, String roomKey, long roomId) {
        // roomKey is passed as getNonTcpFileKeys' msg_userKey argument and so feeds
        // formatThumbnailKey.
        return getNonTcpFileKeys(context, roomKey, roomId);
    }

    /** The rooms location tracking reports to: the active fire rooms. */
    public Vector<ChatRoom> getAllRooms(Context context) {
        return getAllFireRooms(context);
    }

    public void insertRoomDetailDefaults(Context context, String roomKey, ContentValues[] values, int roomStatus) {
        // Uses the defaults of the four-argument insertRoomDetails.
        insertRoomDetails(context, roomKey, values, roomStatus);
    }

    public Cursor getRecentSearches(Context context) {
        // The caller must close the returned cursor.
        return queryRecentSearch(context);
    }

    public Vector<RoomDetail> getRoomMembers(Context context, String roomKey) {
        // Returns members without the isValid filter.
        return getRoomDetails(context, roomKey);
    }

    public Cursor queryMessages(Context context, long roomId, int cntLimit, int limit) {
        // Ascending order, with status-2 rows excluded.
        return queryMessagesByRoomId(context, roomId, cntLimit, limit);
    }

    public Cursor queryMessagesBefore(Context context, long roomId, int cntLimit, int limit, long currentTime) {
        // Descending order, with no status filter.
        return queryMessagesByRoomIdV2(context, roomId, cntLimit, limit, currentTime);
    }

    public Message2 getMessageById(Context context, long msgId) {
        return getMessage(context, msgId);
    }

    public void clearBookmarkListByRoom(Context context, String roomKey) {
        // A null or empty key is sent as ''.
        clearBookmarkList(context, roomKey);
    }

    public void clearMsgFileList(Context context) {
        clearMessageFileList(context);
    }
}
