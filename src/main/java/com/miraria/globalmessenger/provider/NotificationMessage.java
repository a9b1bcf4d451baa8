/*
 * Holds one notification's fields and moves them between a database cursor and ContentValues using
 * the n_msg_ column names.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.database.Cursor;

public class NotificationMessage {
    private String body;
    private String userKey;
    private int notificationId;
    private long createTime;
    private String senderName;

    public NotificationMessage() {
        // -1 marks that no notification id has been assigned; toContentValues writes it as-is.
        this.notificationId = -1;
    }

    /**
     * Writes five columns into the caller's ContentValues, replacing any values already stored
     * under those keys. No row id is written.
     */
    public void toContentValues(ContentValues values) {
        values.put("n_msg_body", this.body);
        values.put("n_msg_user_key", this.userKey);
        values.put("n_msg_notification_id", Integer.valueOf(this.notificationId));
        values.put("n_msg_create_time", Long.valueOf(this.createTime));
        values.put("n_msg_sender_name", this.senderName);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getBody() {
        return this.body;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public String getUserKey() {
        return this.userKey;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderName() {
        return this.senderName;
    }

    /**
     * Reads the cursor's current row by column name, so the cursor must already be positioned on a
     * row. The n_msg_detail_id value is read but not kept.
     */
    public NotificationMessage(Cursor cursor) {
        cursor.getLong(cursor.getColumnIndex("n_msg_detail_id"));
        this.body = cursor.getString(cursor.getColumnIndex("n_msg_body"));
        this.userKey = cursor.getString(cursor.getColumnIndex("n_msg_user_key"));
        this.notificationId = cursor.getInt(cursor.getColumnIndex("n_msg_notification_id"));
        this.createTime = cursor.getLong(cursor.getColumnIndex("n_msg_create_time"));
        this.senderName = cursor.getString(cursor.getColumnIndex("n_msg_sender_name"));
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
