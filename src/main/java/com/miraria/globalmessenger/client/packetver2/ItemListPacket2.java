/*
 * Carries a Vector of KeywordEntry items as a BaseItem, returned by reference and null until
 * setItems is called.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import com.miraria.globalmessenger.provider.KeywordEntry;

import app.messenger.BaseItem;

public class ItemListPacket2 extends BaseItem {
	private Vector<KeywordEntry> items;

	public Vector<KeywordEntry> getItems() {
		return items;
	}

	public void setItems(Vector<KeywordEntry> items) {
		this.items = items;
	}
}
