/*
 * Wraps NotificationProvider for reading and changing stored notifications. Each operation builds
 * NOTIFICATION_URI with one flag query parameter naming the action, plus EXTRA_ parameters for ids
 * or keys, then calls query, insert or delete on the content resolver. Read methods turn cursor
 * rows into NotificationMessage lists or a count and close the cursor in finally. deleteByRoomKey
 * also cancels the matching system notification.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.NotificationManagerCompat;

import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.NotificationMessage;
import com.miraria.globalmessenger.provider.NotificationProvider;
import com.miraria.globalmessenger.provider.RoomAccount;

import java.util.ArrayList;

public class NotificationStore {

    static private NotificationStore instance;

    private NotificationStore() {
    }

    /**
     * The single instance is created lazily on the first call.
     */
    static public NotificationStore getInstance() {
        if (instance == null) instance = new NotificationStore();
        return instance;
    }

    /**
     * Returns an empty list when the cursor is null or has no rows; each row is turned into a
     * message by NotificationMessage's cursor constructor.
     */
    public ArrayList<NotificationMessage> getMessagesByNotificationId(Context context, int notificationId) {
        ArrayList<NotificationMessage> ret = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri uri = NotificationProvider.NOTIFICATION_URI.buildUpon()
                    .appendQueryParameter("QUERY_NOTIFICATION_MESSAGE_BY_NOTIFICATION_ID", "true")
                    .appendQueryParameter("EXTRA_NOTIFICATION_ID", notificationId + "")
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ret.add(new NotificationMessage(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    
    /**
     * Unlike the method above, each row here fills only the user key and sender name, read from
     * the n_msg_user_key and n_msg_sender_name columns.
     */
    public ArrayList<NotificationMessage> getDistinctNotifications(Context context, int notificationId) {
    	ArrayList<NotificationMessage> ret = new ArrayList<NotificationMessage>();
    	Cursor cursor = null;
    	try {
    		Uri uri = NotificationProvider.NOTIFICATION_URI.buildUpon()
    				.appendQueryParameter("QUERY_NOTIFICATION_MESSAGE_DISTINCT_BY_NOTIFICATION_ID", "true")
    				.appendQueryParameter("EXTRA_NOTIFICATION_ID", notificationId + "")
    				.build();
    		cursor = context.getContentResolver().query(uri, null, null, null, null);
    		if (cursor != null && cursor.moveToFirst()) {
    			do {
    				NotificationMessage notificationMessage = new NotificationMessage();
    				notificationMessage.setUserKey(cursor.getString(cursor.getColumnIndex("n_msg_user_key")));
    				notificationMessage.setSenderName(cursor.getString(cursor.getColumnIndex("n_msg_sender_name")));
    				ret.add(notificationMessage);
    			} while (cursor.moveToNext());
    		}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return ret;
    }
    
    /**
     *
     * @param context       the Context
     * @param roomAccount   The RoomAccount is associated with the NotificationMessage
     * @param message       New NotificationMessage is inserted to DB if the notificationId is not found
     *                      The message will be updated to DB
     * @return The notificationId inserted or updated from DB
     */
    public int insertOrUpdate(Context context, RoomAccount roomAccount, NotificationMessage message) {
        ContentValues contentValues = roomAccount.toContentValues();
        // Merges the message's fields into the room account's values so that a single insert
        // carries both.
        message.toContentValues(contentValues);

        Uri uri = NotificationProvider.NOTIFICATION_URI.buildUpon()
                .appendQueryParameter("INSERT_OR_UPDATE_A_NOTIFICATION", "true")
                .build();
        Uri insertUri = context.getContentResolver().insert(uri, contentValues);
        // The id is parsed from the last path segment of the returned URI; a segment of "7" gives
        // 7. It stays -1 when insert returns null or the segment is not a number.
        int newNotificationId = -1;
        if (insertUri != null) {
            try {
                String lastPathSegment = insertUri.getLastPathSegment();
                newNotificationId = Integer.parseInt(lastPathSegment);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newNotificationId;
    }

    public void clearAll(Context context) {
        Uri uri = NotificationProvider.NOTIFICATION_URI.buildUpon()
                .appendQueryParameter("CLEAR_ALL_NOTIFICATION", "true")
                .build();
        context.getContentResolver().delete(uri, null, null);
    }

    /**
     * Counts rows by stepping through the cursor; a null or empty cursor gives 0.
     */
    public int countByAccountId(Context context, String accountId) {
        Cursor cursor = null;
        int count = 0;
        try {
            Uri uri = NotificationProvider.NOTIFICATION_URI.buildUpon()
                    .appendQueryParameter("QUERY_NOTIFICATION_BY_ACCOUNT_ID", "true")
                    .appendQueryParameter("EXTRA_ACCOUNT_ID", accountId)
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    count++;
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    public void deleteById(Context context, int notificationId) {
        Uri uri = NotificationProvider.NOTIFICATION_URI.buildUpon()
                .appendQueryParameter("DELETE_A_NOTIFICATION_BY_ID", "true")
                .appendQueryParameter("EXTRA_NOTIFICATION_ID", notificationId + "")
                .build();
        context.getContentResolver().delete(uri, null, null);
    }

    public void deleteByRoomKey(Context context, String roomKey) {
        Account activeAccount = AccountStore.findActive(context);
        // Stays -1 when there is no active account or the room key is empty, and in that case no
        // system notification is cancelled.
        int notificationId = -1;
        if (activeAccount != null && !TextUtils.isEmpty(roomKey)) {
            Uri uri = NotificationProvider.NOTIFICATION_URI.buildUpon()
                    .appendQueryParameter("DELETE_A_NOTIFICATION_MESSAGE_BY_ROOM_KEY_ACCOUNT_ID", "true")
                    .appendQueryParameter("EXTRA_ROOM_KEY", roomKey)
                    .appendQueryParameter("EXTRA_ACCOUNT_ID", activeAccount.getId() + "")
                    .build();
            // The provider's delete result is taken as the notification id to cancel, so a result
            // of 0 still leads to cancel(0).
            notificationId = context.getContentResolver().delete(uri, null, null);
        }
        if (notificationId >= 0) {
            NotificationManagerCompat.from(context).cancel(notificationId);
        }
    }
}
