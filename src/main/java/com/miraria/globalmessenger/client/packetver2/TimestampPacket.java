/*
 * Holds a single long timestamp for a reply, which stays 0 until setTimestamp is called.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class TimestampPacket extends BaseItem {

	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	
}
