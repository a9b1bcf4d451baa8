/*
 * Holds a list of attachments, each with a name, content type, raw byte content and room key. The
 * list and the byte arrays are stored and returned by reference, not copied.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

public class AttachmentListPacket extends BaseItem {

	private Vector<Attachment> attachments;
	
	public Vector<Attachment> getAttachments() {
		return attachments;
	}
	
	public void setAttachments(Vector<Attachment> attachments) {
		this.attachments = attachments;
	}
	
	/**
	 * One attachment entry. Every field is null until its setter runs.
	 */
	public static class Attachment {
		
		private String name;
		private String contentType;
		private byte[] content;
		
		public String getName() {
			return name;
		}
		
		public String getContentType() {
			return contentType;
		}
		
		public byte[] getContent() {
			return content;
		}
		
		public void setName(String name) {
			this.name = name;
		}
		
		public void setContentType(String contentType) {
			this.contentType = contentType;
		}
		
		public void setContent(byte[] content) {
			this.content = content;
		}
		
		/**
		 * Accepts a length but keeps no state from it, so the content array is the only record of
		 * size here.
		 */
		public void setLength(long length) {
			
		}

		private String roomKey;

		public String getRoomKey() {
			return roomKey;
		}

		public void setRoomKey(String roomKey) {
			this.roomKey = roomKey;
		}
	}
}
