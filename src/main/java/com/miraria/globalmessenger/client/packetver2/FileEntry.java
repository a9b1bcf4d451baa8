/*
 * Holds a file name and an int size as plain fields. No checks are made, so the size can be any
 * int, negative included.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class FileEntry extends BaseItem {
	private String fileName;
	private int size;

	public String getFileName() {
		return fileName;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
