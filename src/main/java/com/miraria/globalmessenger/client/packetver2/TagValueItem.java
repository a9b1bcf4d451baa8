/*
 * Holds a value, tag and key together with a folder name, parent folder key and folder key, each a
 * plain field set and read without checks.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TagValueItem extends BaseItem {
	private String value;
	private String tag;
	private String key;

	public String getValue() {
		return value;
	}

	public String getTag() {
		return tag;
	}

	public String getKey() {
		return key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public void setKey(String key) {
		this.key = key;
	}

	private String name;

	/**
	 * Returns the name stored by setName.
	 */
	public String getFolderName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String parentFolderKey;

	/**
	 * Returns the key stored by setParentFolderKey.
	 */
	public String getParentKey() {
		return parentFolderKey;
	}

	public void setParentFolderKey(String parentFolderKey) {
		this.parentFolderKey = parentFolderKey;
	}

	private String folderKey;

	public String getFolderKey() {
		return folderKey;
	}

	public void setFolderKey(String folderKey) {
		this.folderKey = folderKey;
	}
}
