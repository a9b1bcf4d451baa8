package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

/**
 * Room details as filled in by RoomOnePacket.ResponseParser, including the member list.
 */
public class RoomDetailResponse extends BaseItem {
	
	/**
	 * A room member: the parser stores the WHO attribute as the user key and NAME as the user name.
	 */
	public static class RoomMember {
		private String userKey;
		private String userName;
		public String getUserKey() {
			return userKey;
		}
		public String getUserName() {
			return userName;
		}
		public void setUserKey(String userKey) {
			this.userKey = userKey;
		}
		public void setUserName(String userName) {
			this.userName = userName;
		}
	}

	private String type, alias, roomKey;
	private int guestChat, liveChat, fireChat;
	/**
	 * Stays null until setRooms is called; the parser sets it only when the ROOMONE end tag is
	 * reached.
	 */
	private Vector<RoomMember> rooms;
	/**
	 * RoomMember objects as a {@link Vector}
	 */
	public Vector<RoomMember> getRooms() {
		return rooms;
	}
	/**
	 * Guest chat
	 */
	public int getGuestChat() {
		return guestChat;
	}
	public String getAlias() {
		return alias;
	}
	/**
	 * Sets the room alias
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	/**
	 * The room members
	 */
	public void setRooms(Vector<RoomMember> rooms) {
		this.rooms = rooms;
	}
	/**
	 * Never null; a missing type is returned as an empty string.
	 */
	public String getType() {
		// Replaces a null field with "" on first read, so this getter also writes state.
		if(type==null) type="";
		return type;
	}
	/**
	 * The room key
	 */
	public String getRoomKey() {
		return roomKey;
	}
	/**
	 * Fire Chat
	 */
	public int getFireChat() {
		return fireChat;
	}
	public void setGuestChat(int guestChat) {
		this.guestChat = guestChat;
	}
	public int getLiveChat() {
		return liveChat;
	}
	/**
	 * SetRoomkey
	 * to save the room number
	 */
	public void setRoomKey(String roomkey) {
		this.roomKey = roomkey;
	}
	/**
	 * Set type
	 */
	public void setType(String type) {
		this.type = type;
	}
	public void setFireChat(int fireChat) {
		this.fireChat = fireChat;
	}
	
	public void setLiveChat(int liveChat) {
		this.liveChat = liveChat;
	}
}
