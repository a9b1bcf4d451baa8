/*
 * Holds one recent-search row. It is built either from a content-provider cursor that uses the
 * recent_* columns, or fresh for the current moment. toContentValues turns it back into values
 * under the same column names.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class RecentSearch {

	private long accountId;
	private String userKey = "";
	private String roomKey = "";
	private long time;

	// The recent searches content URI is parsed on class load; the result is not kept
	static {
		Uri.parse("content://com.miraria.bravotalk.messages/recent_searchs");
	}

	public RecentSearch(Cursor cursor) {
		// The recent_id column is read here, but its value is not kept, so toContentValues has no
		// row id to write.
		cursor.getLong(cursor.getColumnIndex("recent_id"));
		accountId = cursor.getLong(cursor
				.getColumnIndex("recent_acc_id"));
		roomKey = cursor.getString(cursor
				.getColumnIndex("recent_room_key"));
		userKey = cursor.getString(cursor
				.getColumnIndex("recent_user_key"));
		time = cursor.getLong(cursor
				.getColumnIndex("recent_time"));
	}

	public RecentSearch() {
		userKey = "";
		roomKey = "";
		// A new entry is stamped with the current wall-clock time in milliseconds, while the
		// cursor constructor takes recent_time from the row instead.
		time = System.currentTimeMillis();
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getUserKey() {
		return userKey;
	}

	/**
	 * TextUtils.isEmpty counts both null and "" as empty, and null can come from a NULL
	 * recent_room_key column.
	 */
	public boolean isRoomKeyEmpty() {
		return TextUtils.isEmpty(roomKey);
	}

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("recent_acc_id", accountId);
		values.put("recent_user_key", userKey);
		values.put("recent_room_key", roomKey);
		values.put("recent_time", time);
		return values;
	}

}
