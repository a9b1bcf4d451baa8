/*
 * Holds a folder key, its name, a user key and a message number as a BaseItem, with plain
 * accessors.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class FolderNameEntry extends BaseItem {
	private String folderKey;
	private String name;
	private String userKey;

	public String getUserKey() {
		return userKey;
	}

	public String getName() {
		return name;
	}

	public String getFolderKey() {
		return folderKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFolderKey(String folderKey) {
		this.folderKey = folderKey;
	}

	public void setTimestamp(long timestamp) {
	}

	/**
	 * Read by both getNumber and getMessageKey, so the two always return the same value.
	 */
	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * The message NUMBER the file belongs to.
	 */
	public String getMessageKey() {
		return number;
	}
}
