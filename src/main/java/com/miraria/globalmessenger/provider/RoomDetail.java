/*
 * Holds one member entry of a chat room: room id, user key, join date, status and user name. It is
 * filled from a cursor row with rd_-prefixed columns and turned back into ContentValues under the
 * same column names.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class RoomDetail {
	private String userKey;
	private long roomId;
	private long joinDate;
	private int status;
	private String userName;
	public final static Uri ROOM_DETAILS_URI = Uri.parse("content://com.miraria.bravotalk.messages/room_details");

	public RoomDetail() {
	}

	public int getStatus() {
		return status;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserKey(String key) {
		userKey = key;
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * Requires a room id of 0 or more and a non-empty user key; the no-argument constructor leaves
	 * roomId at 0, so there only the user key decides.
	 */
	public boolean isValid() {

		if (roomId < 0 || TextUtils.isEmpty(userKey))
			return false;
		return true;
	}

	/**
	 * The cursor must be positioned on a row that contains all five rd_ columns.
	 */
	public RoomDetail(Cursor c) {
		roomId = c.getLong(c.getColumnIndex("rd_r_id"));
		userKey = c.getString(c.getColumnIndex("rd_u_key"));
		joinDate = c.getLong(c.getColumnIndex("rd_join_date"));
		status = c.getInt(c.getColumnIndex("rd_status"));
		userName = c.getString(c.getColumnIndex("rd_u_name"));
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setJoinDate(long joinDate) {
		this.joinDate = joinDate;
	}

	/**
	 * Leaves out the room id; only the key, join date, status and name are written.
	 */
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("rd_u_key", userKey);
		cv.put("rd_join_date", joinDate);
		cv.put("rd_status", status);
		cv.put("rd_u_name", userName);
		return cv;
	}

}
