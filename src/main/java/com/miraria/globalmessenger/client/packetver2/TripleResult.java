/*
 * Holds three independent strings, first, second and third. Each is written only by its own setter
 * and returned unchanged by its getter; all start as null.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TripleResult extends BaseItem {
	private String first;
	private String second;
	private String third;

	public String getSecond() {
		return second;
	}

	public String getFirst() {
		return first;
	}
	
	public String getThird() {
		return third;
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public void setFirst(String first) {
		this.first = first;
	}
	
	public void setThird(String third) {
		this.third = third;
	}
}
