/*
 * Holds a room key and a user key as a BaseItem result; ignoreValue takes a string and leaves
 * every field unchanged.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class RoomUserKeyPacket extends BaseItem
{
	private String roomKey;
	private String userKey;
	
	public String getUserKey()
	{
		return userKey;
	}

	public String getRoomKey()
	{
		return roomKey;
	}

	public void setUserKey(String arg)
	{
		userKey = arg;
	}
	
	public void setRoomKey(String arg)
	{
		roomKey = arg;
	}
	
	public void ignoreValue(String value)
	{
		
	}
}
