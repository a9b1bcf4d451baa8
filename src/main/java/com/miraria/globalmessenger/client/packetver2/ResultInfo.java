/*
 * Holds a reply outcome: code, message, description and a timestamp. All four are kept as plain
 * strings with no parsing or checks.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class ResultInfo extends BaseItem {

	private String code;
	private String message;
	private String description;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getDescription() {
		return description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setDescription(String decription) {
		this.description = decription;
	}

	/**
	 * Stored as text, not as a number. It is read through getTimestampString, which pairs with
	 * setTimestamp.
	 */
	private String timestamp;

	public String getTimestampString() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
