/*
 * Holds two strings, first and second, each set and read on its own; both stay null until their
 * setters are called.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class PairResult extends BaseItem {
	private String first;
	private String second;

	public String getSecond() {
		return second;
	}

	public String getFirst() {
		return first;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public void setFirst(String first) {
		this.first = first;
	}
}
