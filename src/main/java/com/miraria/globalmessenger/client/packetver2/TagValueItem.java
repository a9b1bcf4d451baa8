package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Plain holder of a value, tag and key with no checks on any of them.
 */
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
}
