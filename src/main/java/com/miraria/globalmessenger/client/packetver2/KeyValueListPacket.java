/*
 * Holds a reply as a Vector of key and value string pairs. Each KeyValueItem is a plain pair with
 * no checks. setItems stores the passed Vector itself, so later changes made by the caller show
 * through getItems.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

public class KeyValueListPacket extends BaseItem {

	public static class KeyValueItem {
		private String key;
		private String value;
		
		public String getKey() {
			return key;
		}
		public void setKey(String key) {
			this.key = key;
		}
		public String getValue() {
			return value;
		}
		public void setValue(String value) {
			this.value = value;
		}
		
		
	}
	
	private Vector<KeyValueItem> items;

	public Vector<KeyValueItem> getItems() {
		return items;
	}

	public void setItems(Vector<KeyValueItem> items) {
		this.items = items;
	}
	
	
}
