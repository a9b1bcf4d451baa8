/*
 * Holds one message or room entry: timestamp, sender, receiver, subject, content, room key and
 * last message text. Tag is not a separate field but another name for sender. An unset timestamp
 * reads 0.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class MessageInfo extends BaseItem {

	private long timestamp;
	private String sender;
	private String receiver;
	private String subject;
	private String content;

	public long getTimestamp() {
		return timestamp;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public String getSubject() {
		return subject;
	}

	public String getSender() {
		return sender;
	}

	public String getReceiver() {
		return receiver;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getContent() {
		return content;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	// a ROOMCREATE answer's TAG is the room name its request sent: it is the sender
	public String getTag() {
		return sender;
	}

	/**
	 * Writes the sender field, so setTag and setSender overwrite each other. Whichever runs last
	 * decides both getSender and getTag.
	 */
	public void setTag(String tag) {
		this.sender = tag;
	}

	// the room's last message text; a ROOMCREATE answer carries none
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
