/*
 * Wraps a single ContactList.Item as a payload, stored by reference and null until setPayload is
 * called.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;
import app.messenger.ContactList;

public class PayloadPacket extends BaseItem {

	private ContactList.Item payload;
	
	public ContactList.Item getPayload() {
		return payload;
	}
	
	public void setPayload(ContactList.Item payload) {
		this.payload = payload;
	}
}
