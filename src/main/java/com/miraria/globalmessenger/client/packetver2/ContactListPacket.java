/*
 * Passes the RosterUser list from a parser to its handler; the getter returns the very Vector that
 * was set, so changes through either reference are shared.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import com.miraria.globalmessenger.provider.RosterUser;

import app.messenger.BaseItem;

/**
 * The users of a help-call reply (CJ_HELPCALL), one RosterUser per USER element; null until the
 * parser sets the list.
 */
public class ContactListPacket extends BaseItem {
	private Vector<RosterUser> items;

	public Vector<RosterUser> getItems() {
		return items;
	}

	public void setItems(Vector<RosterUser> items) {
		this.items = items;
	}
}
