/*
 * Builds a USER/ROOMTAG request that carries a tag and a room key as escaped attributes.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.XmlMessage;

public class UserRoomTagPacket extends XmlMessage {
	private String tag;
	private String roomKey;

	/**
	 * The room key comes first in the argument order, then the tag.
	 */
	public UserRoomTagPacket(String roomKey, String tag) {
		this.tag = tag;
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		return "<USER>"
				+ "<ROOMTAG TAG=\"" + escapeHtml(tag) + "\" ROOMKEY=\""+escapeHtml(String.valueOf(roomKey))+"\">"
				+ "</ROOMTAG>"
				+ "</USER>";
	}
}
