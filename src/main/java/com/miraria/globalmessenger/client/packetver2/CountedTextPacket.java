package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Holder for a text value and an int count, both settable with no checks.
 */
public class CountedTextPacket extends BaseItem {

	private int count;
	private String text;
	/**
	 * @return the count
	 */
	public int getCount() {
		return count;
	}
	/**
	 * @param count the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}
	/**
	 * @return the text
	 */
	public String getText() {
		return text;
	}
	/**
	 * @param text the text to set
	 */
	public void setText(String text) {
		this.text = text;
	}
	
	
}
