/*
 * Adds a room key to KeyValue's key, value and status. ignore drops its argument, so a parser can
 * route an attribute to it without storing it.
 */
package com.miraria.globalmessenger.client.packetver2;

/**
 * Reply to a bookmark add: the bookmark's key and message number (key and value) and the room key
 * it belongs to, with the result code as status.
 */
public class StringIds extends KeyValue {
	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	/**
	 * Takes the echoed client key and keeps nothing; the sender already holds it.
	 */
	public void ignore(String clientKey) {
	}
}
