/*
 * Holds a memo, a user key, a room key, a note and a long timestamp through plain accessors.
 * setTime and setText accept values but keep nothing.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class MemoEntry extends BaseItem {
	private String memo;
	private String userKey;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	/**
	 * The body is empty, so the time is discarded and getTimestamp does not change; use
	 * setTimestamp to keep a time.
	 */
	public void setTime(long time) {
	}

	/**
	 * The body is empty, so the text is discarded; use setMemo or setNote to keep text.
	 */
	public void setText(String text) {
	}

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	private String note;

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
