/*
 * Wraps a single text string as a BaseItem, with a plain getter and setter.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class SimpleStringPacket  extends BaseItem {
	private String text;
	
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
}
