/*
 * Holds the reply to a file listing: vectors of Message2 files and folders, the parent folder, a
 * folder key, a message and a result code. These are set and read through plain accessors that
 * keep the given references without copying or checking them.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

import com.miraria.globalmessenger.provider.Message2;

public class FileListResult extends BaseItem{

	private Vector<Message2> files;
	
	private Vector<Message2> folders;
	
	private String parentFolder;
	
	private String message;
	
	private String folderKey;
	
	/**
	 * Read and written only through getResultCode and setResultCode; it stays 0 until set.
	 */
	private int statusCode;
	
	public void setFolders(Vector<Message2> folders) {
		this.folders = folders;
	}
	
	public Vector<Message2> getFolders(){
		return folders;
	}

	public void setResultCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setFolderKey(String folderKey) {
		this.folderKey = folderKey;
	}
	
	public String getFolderKey() {
		return folderKey;
	}
	
	public int getResultCode() {
		return statusCode;
	}

	public Vector<Message2> getFiles() {
		return files;
	}

	public void setFiles(Vector<Message2> files) {
		this.files = files;
	}

	public String getParentFolder() {
		return parentFolder;
	}

	public void setParentFolder(String parentFolder) {
		this.parentFolder = parentFolder;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
}
