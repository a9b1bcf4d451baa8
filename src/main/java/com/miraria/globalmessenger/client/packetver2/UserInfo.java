package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

import com.miraria.globalmessenger.provider.RosterUser;

/**
 * Pairs a display name with the RosterUser it belongs to.
 */
public class UserInfo extends BaseItem {
	private String name;
	private RosterUser owner;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RosterUser getOwner() {
		return owner;
	}

	public void setOwner(RosterUser owner) {
		this.owner = owner;
	}

	/**
	 * Accepts a timestamp but stores nothing, so no timestamp is kept.
	 */
	public void setTimestamp(long timestamp) {

	}

	/**
	 * The MODE of the user change (ADD, DEL, ...), which the parser keeps in the name.
	 */
	public String getMode() {
		return name;
	}

	public String getAction() {
		return name;
	}
}
