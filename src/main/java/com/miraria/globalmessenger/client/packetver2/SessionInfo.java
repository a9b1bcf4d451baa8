/*
 * Plain data holder on BaseItem with four fields (name, key, count and display name), set and read
 * through accessors that do no checks and derive no values.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class SessionInfo extends BaseItem {

	private String name;
	private String key;
	private int count;
	
	public String getName() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public String getKey() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getCount() {
		return count;
	}
	public void setCount(int count) {
		this.count = count;
	}
	

	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
