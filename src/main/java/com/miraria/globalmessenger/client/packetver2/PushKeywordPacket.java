/*
 * Reuses RoomUserKeyPacket's two string slots: setId writes the room key slot, and getKeyword
 * returns whatever the user key slot holds.
 */
package com.miraria.globalmessenger.client.packetver2;

/**
 * Reply to a push keyword add. The keyword is kept in the user key slot and the keyword's id in
 * the room key slot; the handler reads them back as keyword and key id.
 */
public class PushKeywordPacket extends RoomUserKeyPacket {

	public void setId(String id) {
		setRoomKey(id);
	}

	public String getKeyword() {
		return getUserKey();
	}
}
