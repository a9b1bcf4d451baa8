/*
 * Holds a Vector of ContactList items for a reply, and setItems keeps the given Vector itself
 * rather than a copy.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;
import app.messenger.ContactList;

public class ItemListPacket extends BaseItem {

	private Vector<ContactList.Item> items;

	public Vector<ContactList.Item> getItems() {
		return items;
	}

	public void setItems(Vector<ContactList.Item> items) {
		this.items = items;
	}
	
	
}
