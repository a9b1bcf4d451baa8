/*
 * Holds the integer enable flag echoed by the push reply; it is 0 until set.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class PushEnableResult extends BaseItem {
	private int enabled;

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}
}
