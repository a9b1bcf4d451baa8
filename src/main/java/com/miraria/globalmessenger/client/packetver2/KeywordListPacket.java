/*
 * Carries a name and two Vectors of strings, keywords and userKeys, behind plain getters and
 * setters.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

public class KeywordListPacket extends BaseItem {

	private String name;
	private Vector<String> keywords;

	public Vector<String> getKeywords() {
		return keywords;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Stores the caller's Vector itself, so later changes to that Vector show through getKeywords.
	 */
	public void setKeywords(Vector<String> keywords) {
		this.keywords = keywords;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void ignoreKeywords(Vector<String> keywords) {
		// dummy
	}

	private Vector<String> userKeys;

	public Vector<String> getUserKeys() {
		return userKeys;
	}

	public void setUserKeys(Vector<String> userKeys) {
		this.userKeys = userKeys;
	}
}
