/*
 * Result holder for a single string value and a separate groupSipNumber string. Each is stored by
 * its own setter and is null until then.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class StringResult extends BaseItem {
	private String value;
	
	public String getValue() {
		return value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
	
	public void setLabel(String label) {
		
	}
	
	public void setCount(int count) {
		
	}
	
	public void setNote(String note) {
		
	}

	private String groupSipNumber;

	public String getGroupSipNumber() {
		return groupSipNumber;
	}

	public void setGroupSipNumber(String groupSipNumber) {
		this.groupSipNumber = groupSipNumber;
	}
}
