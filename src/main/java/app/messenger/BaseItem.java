/*
 * A plain holder with no behaviour beyond storage: parsers fill it through the setters, and
 * readers use the getters. Fields start at Java defaults, so before parsing the status code is 0,
 * there is no extension, and the strings, vectors and attachments are null. Whether the single
 * string or the list is filled depends on how many extension packets came.
 */
package app.messenger;

import java.util.Vector;

import com.miraria.globalmessenger.client.packetver2.AttachmentListPacket;

/**
 * Base of every item parsed from a server packet. It carries the packet's status code and the
 * extension data: a packet may announce more packets (extension flag) that come along encrypted,
 * either as one string or as a list of strings, which the session reader decrypts and dispatches
 * one by one. Description, count and attachments are kept for the list items that use them.
 */
public class BaseItem {
	/**
	 * Packet handlers compare this with zero; for instance, a reply with a status of zero or below
	 * is treated as a failure.
	 */
	private int statusCode;
	private boolean extension;
	private String decryptString;
	private Vector<String> listDecrypt;
	private String description;
	private int count;
	private Vector<AttachmentListPacket.Attachment> attachments;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public boolean hasExtension() {
		return extension;
	}

	public void setExtension(boolean extension) {
		this.extension = extension;
	}

	/**
	 * The encrypted text of the single extension packet, or null.
	 */
	public String stringExtensionDecrypt() {
		return decryptString;
	}

	public void setDecryptString(String decryptString) {
		this.decryptString = decryptString;
	}

	/**
	 * The encrypted texts of several extension packets, or null when the packet had one or none.
	 */
	public Vector<String> getListDecrypt() {
		return listDecrypt;
	}

	public void setListDecrypt(Vector<String> listDecrypt) {
		this.listDecrypt = listDecrypt;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Vector<AttachmentListPacket.Attachment> getAttachmentItems() {
		return attachments;
	}

	/**
	 * Called with the item's attachments when they are set or replaced.
	 */
	public void onItemsChanged(Vector<AttachmentListPacket.Attachment> items) {
		// Keeps the given vector itself, so getAttachmentItems returns that same vector.
		this.attachments = items;
	}
}
