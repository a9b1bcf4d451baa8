package com.miraria.globalmessenger.client.packetver2;

import app.messenger.XmlMessage;

/**
 * Builds a FILE/MFILECANCEL request that names a file key and a room key, both appended unescaped.
 */
public class FileCancelRequest extends XmlMessage {
	private String fileKey;
	private String roomKey;

	/**
	 * The constructor takes the file key first, but the body writes ROOMKEY before FILEKEY.
	 */
	public FileCancelRequest(String fileKey, String roomKey) {
		this.fileKey = fileKey;
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();

		xml.append("<FILE>");
		xml.append("<MFILECANCEL ");
		xml.append("ROOMKEY=\"").append(roomKey).append("\" ");
		xml.append("FILEKEY=\"").append(fileKey).append("\" ");
		xml.append(">");
		xml.append("</MFILECANCEL>");
		xml.append("</FILE>");
		return xml.toString();
	}
}
