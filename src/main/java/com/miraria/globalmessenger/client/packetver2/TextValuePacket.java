/*
 * Wraps a single string value as a BaseItem, with a plain getter and setter.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TextValuePacket extends BaseItem {
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
