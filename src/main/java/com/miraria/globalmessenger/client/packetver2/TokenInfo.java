/*
 * Carries three strings, token, name and key, as a BaseItem, with plain getters and setters that
 * store any value, null included, without checks.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TokenInfo extends BaseItem {

	private String token;
	private String name;
	private String key;

	public String getToken() {
		return token;
	}

	public String getName() {
		return name;
	}

	public String getKey() {
		return key;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setKey(String key) {
		this.key = key;
	}
	
}
