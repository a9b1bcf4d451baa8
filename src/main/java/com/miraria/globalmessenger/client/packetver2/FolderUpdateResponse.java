/*
 * Holds the parsed reply to a folder user update: the folder key and the user keys, stored by
 * reference. The status code goes through the inherited setter that FolderUpdateRequest.Parser
 * calls.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

public class FolderUpdateResponse extends BaseItem {

	private Vector<String> userKeys;
	private String folderKey;
	
	public Vector<String> getUserKeys() {
		return userKeys;
	}
	
	public String getFolderKey() {
		return folderKey;
	}
	
	public void setUserKeys(Vector<String> userKeys) {
		this.userKeys = userKeys;
	}
	
	/**
	 * Accepts group keys but keeps nothing, so they cannot be read back from this object.
	 */
	public void setGroupKeys(Vector<String> groupKeys) {
		
	}
	
	public void setFolderKey(String folderKey) {
		this.folderKey = folderKey;
	}
}
