package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

/**
 * Holder for a titled list of strings.
 */
public class StringListPacket extends BaseItem {

	private Vector<String> items;
	private String title;

	/**
	 * @return the items
	 */
	public Vector<String> getItems() {
		return items;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(Vector<String> items) {
		this.items = items;
	}

	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	
	/**
	 * Accepts a list and does nothing with it, so any values passed in are dropped.
	 */
	public void ignoreValues(Vector<String> ignored){
	    
	}
	

	private Vector<String> userKeys;

	public Vector<String> getUserKeys() {
		return userKeys;
	}

	public void setUserKeys(Vector<String> userKeys) {
		this.userKeys = userKeys;
	}

	/**
	 * The user keys of the reply.
	 */
	public Vector<String> getValues() {
		return userKeys;
	}
}
