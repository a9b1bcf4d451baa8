/*
 * Plain holder for one key string and one value string, both null until set, on top of BaseItem.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class KeyValue extends BaseItem {
	private String key;
	private String value;

	public String getValue() {
		return value;
	}

	public String getKey() {
		return key;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
