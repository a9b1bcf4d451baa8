/*
 * Keeps the active call's state as key/value rows behind GeneralStateProvider's content URIs, so
 * every read and write goes through the ContentResolver and nothing is cached in this class.
 * Single-key getters go through readState, which gives an empty string when there is no row or no
 * value. The typed getters turn that empty string into false or 0. Single-key setters go through
 * writeState, while saveActiveCall writes six keys in one bulkInsert. Group call members live
 * under GROUP_CALL_URI: they are added one row at a time, read back as GroupCallEntry objects and
 * cleared together.
 */
package com.miraria.lib.pjsipclient.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Vector;

public class CallStateStore {

    public static String getFromUserKey(Context context) {
        return readState(context, "id_from_user_key_active_call");
    }

    public static boolean isGroupCall(Context context) {
        String isGroupCall = readState(context, "id_group_call");

        // With no stored row readState returns "", so this reads as not a group call. Any text
        // that is not an integer makes the parseInt below throw NumberFormatException to the
        // caller.
        if (TextUtils.isEmpty(isGroupCall)) return false;

        return Integer.parseInt(isGroupCall) > 0;
    }

    /**
     * Synchronized on the class, as are setActiveCallNumber and setCallDuration. The other
     * accessors take no lock.
     */
    public synchronized static int getActiveCallNumber(Context context) {
        String activeCallCount = readState(context, "id_number_active_call");
        if (TextUtils.isEmpty(activeCallCount)) return 0;

        return Integer.parseInt(activeCallCount);
    }

    public synchronized static void setCallDuration(Context context, long time) {
        // A duration of 125000 is stored as the text "125000", which getCallDuration parses back
        // with Long.parseLong.
        String timeString = time + "";
        writeState(context, "id_call_duration", timeString);
    }


    public static String getNotificationCallClass(Context context) {
        return readState(context, "id_notification_call_class");
    }

    public static boolean isSipVideoCall(Context context) {
        String id_sip_video_call = CallStateStore.readState(context, "id_sip_video_call");

        if (TextUtils.isEmpty(id_sip_video_call)) return false;

        return Integer.parseInt(id_sip_video_call) > 0;
    }

    public static String getToUserKey(Context context) {
        return readState(context, "id_to_user_key_active_call");
    }

    public static String getRoomKey(Context context) {
        return readState(context, "id_room_key_active_call");
    }

    public static String getSipKey(Context context) {
        return readState(context, "id_sip_key_active_call");
    }

    /**
     * Queries GENERAL_STATE_URI with the key appended as a path segment and reads
     * general_col_state from the first row only. A null cursor, an empty cursor or a null column
     * all yield "". The finally block closes the cursor even when getString throws.
     */
    private static String readState(Context context, String key) {
        Uri uri = Uri.withAppendedPath(GeneralStateProvider.GENERAL_STATE_URI, key);
        Cursor c = null;
        String state = "";

        try {
            c = context.getContentResolver().query(uri, null, null, null, null);
            if (c == null) return state;
            if (c.moveToFirst()) {
                state = c.getString(c.getColumnIndex("general_col_state"));
                if (state == null) state = "";
            }
        } finally {
            if (c != null)
                c.close();
        }

        return state;
    }


    /**
     * Queries GROUP_CALL_URI with the room key appended and builds one GroupCallEntry per row, in
     * cursor order. A null or empty cursor gives an empty Vector.
     */
    public static Vector<GroupCallEntry> queryGroupCalls(Context context, String roomKey) {
        Vector<GroupCallEntry> groupEntries = new Vector<>();
        try {
            final Uri uri = Uri.withAppendedPath(GeneralStateProvider.GROUP_CALL_URI, roomKey);

            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        GroupCallEntry entry = new GroupCallEntry(cursor);
                        groupEntries.add(entry);
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } catch (Exception e) {
            // a failed query yields the entries read so far
        }

        return groupEntries;
    }

    public static long getCallDuration(Context context) {
        final String callDuration = readState(context, "id_call_duration");

        // When no duration was ever written, readState returns "" and parseLong throws. The catch
        // turns that, or any other unparsable text, into 0.
        try {
            return Long.parseLong(callDuration);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static void setNotificationCallClass(Context context, String callClass) {
        writeState(context, "id_notification_call_class", callClass);
    }

    /**
     * Also resets the stored duration to "0", so changing the count restarts the duration. The two
     * writes are separate inserts.
     */
    public synchronized static void setActiveCallNumber(Context context, int number) {
        writeState(context, "id_number_active_call", number + "");
        writeState(context, "id_call_duration", "0");
    }

    public static void saveActiveCall(Context context, String sipKey, String fromUserKey, String toUserKey, boolean isSipVideoCall, String roomKey, boolean isGroupCall) {

        // Builds one row per key. The two booleans are stored as "1" or "0", which isSipVideoCall
        // and isGroupCall read back with a greater-than-zero test.
        final ContentValues[] contentValuesArray = new ContentValues[6];

        ContentValues value = new ContentValues();
        value.put("general_col_id", "id_sip_key_active_call");
        value.put("general_col_state", sipKey);
        contentValuesArray[0] = value;

        value = new ContentValues();
        value.put("general_col_id", "id_from_user_key_active_call");
        value.put("general_col_state", fromUserKey);
        contentValuesArray[1] = value;

        value = new ContentValues();
        value.put("general_col_id", "id_to_user_key_active_call");
        value.put("general_col_state", toUserKey);
        contentValuesArray[2] = value;

        value = new ContentValues();
        value.put("general_col_id", "id_sip_video_call");
        value.put("general_col_state", isSipVideoCall ? "1" : "0");
        contentValuesArray[3] = value;

        value = new ContentValues();
        value.put("general_col_id", "id_room_key_active_call");
        value.put("general_col_state", roomKey);
        contentValuesArray[4] = value;

        value = new ContentValues();
        value.put("general_col_id", "id_group_call");
        value.put("general_col_state", isGroupCall ? "1" : "0");
        contentValuesArray[5] = value;

        // Marks the batch with the multi_insert_or_update query parameter, the bulk counterpart of
        // the insert_or_update flag that writeState uses for single rows.
        final Uri dbinsertionUri = GeneralStateProvider.GENERAL_STATE_URI.buildUpon().appendQueryParameter("multi_insert_or_update", "true").build();

        context.getContentResolver().bulkInsert(dbinsertionUri, contentValuesArray);
    }

    private static void writeState(Context context, String key, String stateData) {
        final ContentValues value = new ContentValues();
        value.put("general_col_id", key);
        value.put("general_col_state", stateData);

        final Uri dbinsertionUri = GeneralStateProvider.GENERAL_STATE_URI.buildUpon().appendQueryParameter("insert_or_update", "true").build();

        context.getContentResolver().insert(dbinsertionUri, value);
    }

    /**
     * Inserts one member row holding room key, user key, time and account name, flagged with
     * insert_user_key_group_key.
     */
    public static void addGroupCallUser(Context context, String roomKey, String userKey, long time, String userAccount) {
        final ContentValues value = new ContentValues();
        value.put("group_call_group_key", roomKey);
        value.put("group_call_user_key", userKey);
        value.put("group_call_time", time);
        value.put("group_call_name", userAccount);

        final Uri dbinsertionUri = GeneralStateProvider.GROUP_CALL_URI.buildUpon().appendQueryParameter("insert_user_key_group_key", "true").build();

        context.getContentResolver().insert(dbinsertionUri, value);
    }

    public static void clearGroupCallUsers(Context context, String roomKey) {
        // Deletes through GROUP_CALL_URI with the clear_all_user_key_group_key flag and no
        // selection or arguments.
        final Uri dbinsertionUri = GeneralStateProvider.GROUP_CALL_URI.buildUpon().appendQueryParameter("clear_all_user_key_group_key", "true").build();
        context.getContentResolver().delete(dbinsertionUri, null, null);
    }


    /**
     * Holds one row's user key and account name. The constructor reads whatever row the cursor is
     * on, so the caller positions the cursor first, as queryGroupCalls does.
     */
    public static class GroupCallEntry {

        private String userKey;
        private String userAccount;

        public GroupCallEntry(Cursor cursor) {
            super();

            userAccount = cursor.getString(cursor.getColumnIndex("group_call_name"));
            userKey = cursor.getString(cursor.getColumnIndex("group_call_user_key"));
            cursor.getLong(cursor.getColumnIndex("group_call_time"));
        }

        public String getUserKey() {
            return userKey;
        }

        public String getName() {
            return userAccount;
        }
    }
}
