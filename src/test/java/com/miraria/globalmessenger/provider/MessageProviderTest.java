package com.miraria.globalmessenger.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * chat data: the messages provider (declared in the manifest), called with the URIs and values
 * that RoomListHandler, RoomMessageHandler and ChatDataAccess build (those classes do not compile
 * yet). The app's Application (GlobalMessenger) does not compile yet either, so the plain
 * Application is used; this test moves behind the app's start once it does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageProviderTest {

    private ContentResolver cr;
    private long roomId;

    private static Uri flag(Uri uri, String flag) {
        return uri.buildUpon().appendQueryParameter(flag, "true").build();
    }

    private static Uri messages(String segment, String flag) {
        return flag(Uri.withAppendedPath(MessageProvider.MESSAGES_URI, segment), flag);
    }

    /** A room of the server's room list, as RoomListHandler stores it. */
    @Before
    public void storeRoomList() {
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues room = new ContentValues();
        room.put("rAccID", 1);
        room.put("rRoomKey", "RK1");
        room.put("rCreateDate", 5L);
        room.put("rStatus", 1);
        room.put("rLastServerMsgTime", 100L);
        room.put("rLastServerMsgNumber", "N1");
        room.put("rUnreadMessageServer", 0L);
        room.put("rIRead", 1);
        room.put("param_data", "me,you");
        room.put("PARAM_DATA_1", "Room one");
        cr.bulkInsert(flag(MessageProvider.ROOMS_URI, "insert_multi_room_talk_optimize_ver2"), new ContentValues[] { room });
        Cursor c = cr.query(MessageProvider.ROOMS_URI, null, "rRoomKey = ?", new String[] { "RK1" }, null);
        c.moveToFirst();
        roomId = c.getLong(c.getColumnIndex("rID"));
        c.close();
    }

    /** A text message as RoomMessageHandler stores it; returns the provider's answer. */
    private Uri receive(String userKey, String number, long time, String clientId) {
        ContentValues m = new ContentValues();
        m.put("msg_userKey", userKey);
        m.put("msg_numberKey", number);
        m.put("msg_create_date", time);
        m.put("msg_status", 3);
        m.put("msg_body", "hello " + number);
        m.put("msg_type", 1);
        m.put("msg_client_id", clientId);
        m.put("msg_send_status", 0);
        return cr.insert(messages("RK1", "insert_message_text_ver2"), m);
    }

    private int firstInt(Uri uri) {
        Cursor c = cr.query(uri, null, null, null, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    private int unread() {
        return firstInt(messages(String.valueOf(roomId), "query_unread_room_ver2"));
    }

    /** The room's messages as ChatDataAccess.queryMessagesByRoomId pages them: "number@time ...". */
    private String roomMessages() {
        String sel = "msg_rID = " + roomId + " AND msg_status <> 2 ORDER BY msg_create_date ASC , msg_id ASC LIMIT 0,20";
        Cursor c = cr.query(messages(String.valueOf(roomId), "query_all_msg_by_room_id"), null, sel, null, null);
        StringBuilder sb = new StringBuilder();
        while (c.moveToNext())
            sb.append(c.getString(c.getColumnIndex("msg_numberKey"))).append('@')
                    .append(c.getLong(c.getColumnIndex("msg_create_date"))).append(' ');
        c.close();
        return sb.toString().trim();
    }

    @Test
    public void receivedMessageCountsUnreadUntilMarkAllRead() {
        Uri stored = receive("you", "N2", 200L, "C2");
        assertNotNull(stored.getQueryParameter("response_param"));
        assertEquals("N2@200", roomMessages());
        assertEquals(1, unread());
        assertEquals(1, firstInt(flag(MessageProvider.MESSAGES_URI, "query_unread_message_all_room_ver2")));

        cr.update(messages("RK1", "update_all_message_as_readed_room_key"), null, null, null);
        assertEquals(0, unread());
        assertEquals(0, firstInt(flag(MessageProvider.MESSAGES_URI, "query_unread_message_all_room_ver2")));
    }

    @Test
    public void echoAndRedeliveryAreNotDuplicatedAndTheOpenRoomStaysRead() {
        // ChatDataAccess.insertSendingMessage: the message being sent, with its placeholder date
        ContentValues send = new ContentValues();
        send.put("msg_rID", roomId);
        send.put("msg_client_id", "CL1");
        send.put("msg_userKey", "me");
        send.put("msg_body", "hi");
        send.put("msg_status", 3);
        send.put("msg_send_status", 2);
        send.put("msg_create_date", 90000000000000L);
        cr.insert(flag(MessageProvider.MESSAGES_URI, "insert_message_sending"), send);

        receive("me", "N3", 300L, "CL1");
        receive("me", "N3", 300L, "CL1");
        assertEquals("N3@300", roomMessages());

        int before = unread();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_app_room_key", "RK1").commit();
        assertNull(receive("you", "N4", 400L, "C4").getQueryParameter("response_param"));
        assertEquals(before, unread());
        assertEquals("N3@300 N4@400", roomMessages());
    }
}
