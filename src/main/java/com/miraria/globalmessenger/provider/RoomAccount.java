/*
 * Pairs a room key with an account id and converts them to ContentValues under the n_room_key and
 * n_acc_id columns. Until they are set, the key is "" and the id is -1.
 */
package com.miraria.globalmessenger.provider;

import android.content.ContentValues;

public class RoomAccount {

	private String roomKey = "";

	private long accountId = -1;

	public RoomAccount() {
		super();
	}

	public void setRoomKey(final String roomKey) {
		this.roomKey = roomKey;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("n_room_key", roomKey);
		values.put("n_acc_id", accountId);
		return values;
	}

}
