package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Wraps one long timestamp on top of BaseItem; it reads 0 until it is set.
 */
public class TimestampHolder extends BaseItem {
	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
