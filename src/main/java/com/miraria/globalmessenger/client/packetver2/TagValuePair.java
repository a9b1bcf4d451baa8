/*
 * Holds a value, key and tag together with a room key, message number and user key, each a plain
 * field set and read without checks.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TagValuePair extends BaseItem {
	private String value;
	private String key;
	private String tag;

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public String getTag() {
		return tag;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	private String messageNumber;

	/**
	 * Returns the value stored by setMessageNumber.
	 */
	public String getNumberKey() {
		return messageNumber;
	}

	public void setMessageNumber(String messageNumber) {
		this.messageNumber = messageNumber;
	}

	private String userKey;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
}
