/*
 * Holds a key and value string pair and a room key, each stored by reference and null until set.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class SessionPacket extends BaseItem {

	private String key;
	
	private String value;
	
	public String getKey() {
		return key;
	}
	
	public String getValue() {
		return value;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Takes a sequence number but keeps no state from it.
	 */
	public void setSequence(long seq) {
		
	}

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}
}
