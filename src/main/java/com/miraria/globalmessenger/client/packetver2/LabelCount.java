/*
 * Pairs a label string with an int count as a BaseItem, and getLabelKey reads the same label field
 * that setLabel writes.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class LabelCount extends BaseItem {
	private int count;
	private String label;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The room key, kept as the label.
	 */
	public String getLabelKey() {
		return label;
	}
}
