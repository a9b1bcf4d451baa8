/*
 * Holds a folder key, a name, a count and two Vectors of Message2 entries, one for folders and one
 * for files. getRoomKey and getFirstMessageTime return the folder key and the name under other
 * names, so one object can also stand for a bookmark list.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import com.miraria.globalmessenger.provider.Message2;

import app.messenger.BaseItem;

public class FolderContents extends BaseItem {
	private String folderKey;
	private String name;
	/**
	 * This is set on its own and is never derived from the sizes of the two vectors, so it can
	 * differ from them.
	 */
	private int count;
	/**
	 * Both vectors are stored by the reference passed in and stay null until their setters are
	 * called.
	 */
	private Vector<Message2> folders;
	private Vector<Message2> files;

	public void setFolderKey(String folderKey) {
		this.folderKey = folderKey;
	}

	public String getFolderKey() {
		return folderKey;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public Vector<Message2> getFolders() {
		return folders;
	}

	public int getCount() {
		return count;
	}

	public void setFolders(Vector<Message2> folders) {
		this.folders = folders;
	}

	public Vector<Message2> getFiles() {
		return files;
	}

	public String getName() {
		return name;
	}

	public void setFiles(Vector<Message2> files) {
		this.files = files;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The ROOMKEY of the bookmark list, kept as the folder key.
	 */
	public String getRoomKey() {
		return getFolderKey();
	}

	/**
	 * The earliest bookmark time of the list, kept as the name.
	 */
	public String getFirstMessageTime() {
		return getName();
	}
}
