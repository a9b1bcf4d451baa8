/*
 * Holds the result of an item query: a vector of Message2 items with a note, title, key, count,
 * numeric timestamp and a time string. All are set and read through plain accessors that keep the
 * given references and check nothing.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

import com.miraria.globalmessenger.provider.Message2;

public class ItemQueryResult extends BaseItem{

	private Vector<Message2> items;

	private String note, title, key;

	private int count;
	
	/**
	 * Numeric value kept apart from the time text returned by getTime; it stays 0 until set.
	 */
	private long timestamp;

	private String time;

	public Vector<Message2> getItems() {
		return items;
	}
	
	public String getNote() {
		return note;
	}
	

	public void setCount(int count) {
		this.count = count;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public int getCount() {
		return count;
	}

	
	public void setNote(String note) {
		this.note = note;
	}

	public void setItems(Vector<Message2> items) {
		this.items = items;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * The TIME text of the last file element read.
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
