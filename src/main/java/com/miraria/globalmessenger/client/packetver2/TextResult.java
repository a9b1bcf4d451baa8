/*
 * Carries one text value; the three setIgnored methods take arguments but store nothing, so only
 * setText changes what getText returns.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TextResult extends BaseItem{
	
	private String text;
	
	public void setIgnoredKey(String text) {
	}

	public void setIgnoredCount(int ignoredCount)
	{
	}
	
	public void setIgnoredValue(String text) {
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
	
}
