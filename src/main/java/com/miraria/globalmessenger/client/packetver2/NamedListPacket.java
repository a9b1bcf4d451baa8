/*
 * Pairs a name with a list of strings, both stored by reference and null until set.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.ArrayList;

import app.messenger.BaseItem;

public class NamedListPacket extends BaseItem {

	private String name;
	
	/**
	 * getList returns the same object passed to setList, so changes made by a caller show here.
	 */
	private ArrayList<String> list;
	
	public String getName() {
		return name;
	}
	
	public void setList(ArrayList<String> list) {
		this.list = list;
	}
	
	public ArrayList<String> getList() {
		return list;
	}
	
	public void setName(String name) {
		this.name = name;
	}
}
