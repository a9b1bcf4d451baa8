package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Same three string fields as TagValueItem, with no validation; null is stored as given.
 */
public class TagValuePair extends BaseItem {
	private String value;
	private String key;
	private String tag;

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public String getTag() {
		return tag;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
