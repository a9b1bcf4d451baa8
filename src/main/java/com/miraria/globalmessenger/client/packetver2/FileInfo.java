package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Holds a file's key, name, long size and user key through plain getters and setters, with no
 * validation.
 */
public class FileInfo extends BaseItem {
	private String fileKey;
	private String fileName;
	/**
	 * The size is a long, unlike FileEntry's int, so sizes above Integer.MAX_VALUE fit here.
	 */
	private long fileSize;

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileKey() {
		return fileKey;
	}

	public String getFileName() {
		return fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Declared after the methods, but it is accessed the same way as the other fields.
	 */
	private String userKey;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
}
