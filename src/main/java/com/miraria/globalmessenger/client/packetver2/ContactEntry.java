/*
 * Plain data holder carried as a BaseItem, with its own key, a parent key, a room key, kind, name,
 * header, short name, number, content and a last-modified time. It only stores values, with no
 * validation. String fields stay null and lastModified stays 0 until their setters are called.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class ContactEntry extends BaseItem {
	private String key;
	private String kind;
	private String name;
	private String header;
	private String shortName;
	/**
	 * Holds the parent's key as a plain string; nothing in this class looks the parent up.
	 */
	private String parentKey;
	/**
	 * Stays 0 until setLastModified is called.
	 */
	private long lastModified;

	public String getKey() {
		return key;
	}

	public String getKind() {
		return kind;
	}

	public String getName() {
		return name;
	}

	public String getHeader() {
		return header;
	}

	public String getShortName() {
		return shortName;
	}

	public void setParentKey(String parentKey) {
		this.parentKey = parentKey;
	}

	public void setShortName(String shortName) {
		this.shortName = shortName;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setHeader(String header) {
		this.header = header;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getParentKey() {
		return parentKey;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}
}
