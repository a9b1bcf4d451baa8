/*
 * Describes one chat room for the client: its identifying keys and numbers, title and topic, the
 * latest message with its sender and emoticon, a timestamp, and the member ID list. Each member is
 * a plain get/set pair that stores what it is given without checks or copying.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

public class RoomInfoPacket extends BaseItem
{
    private String sender;
    private String roomName;
    private String roomKey;
    private String title;
    private String topic;
    private String message;
    /**
     * The timestamp is stored and returned as given; nothing here interprets its unit.
     */
    private long timestamp;
    /**
     * The member list is kept by reference; setMemberIds does not copy, so changes to the caller's
     * Vector show through getMemberIds.
     */
    private Vector<String> memberIds;

    public String getRoomName()
    {
        return roomName;
    }

    public String getRoomKey()
    {
        return roomKey;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTimestamp(long j)
    {
        timestamp = j;
    }

    public Vector<String> getMemberIds()
    {
        return memberIds;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setSender(String s)
    {
        sender = s;
    }

    public void setRoomKey(String s)
    {
        roomKey = s;
    }

    public void setRoomName(String s)
    {
        roomName = s;
    }

    public void setTopic(String s)
    {
        topic = s;
    }

    public void setMemberIds(Vector<String> vector)
    {
        memberIds = vector;
    }

    public void setTitle(String s)
    {
        title = s;
    }

    public String getTopic()
    {
        return topic;
    }

    public String getSender()
    {
        return sender;
    }

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	/**
	 * roomId is independent of roomKey and number; setting one leaves the others unchanged.
	 */
	private String roomId;

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	private String emoticon;

	public String getEmoticon() {
		return emoticon;
	}

	public void setEmoticon(String emoticon) {
		this.emoticon = emoticon;
	}
}
