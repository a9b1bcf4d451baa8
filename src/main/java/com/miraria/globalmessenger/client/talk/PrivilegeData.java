/*
 * Turns three room permission strings into booleans for creating, inviting and leaving rooms. Each
 * check reads its string through one rule: a positive number allows and zero or less denies.
 */
package com.miraria.globalmessenger.client.talk;

import android.text.TextUtils;

public class PrivilegeData {

	private String roomCreate;
	private String roomInvite;
	private String roomOut;

	public PrivilegeData(String roomCreate, String roomInvite, String roomOut) {
		this.roomCreate = roomCreate;
		this.roomInvite = roomInvite;
		this.roomOut = roomOut;
	}
	
	// missing or unparsable values allow the action
	private boolean boolFromString(String value) {
		boolean returnValue = true;

		if (TextUtils.isEmpty(value)) {
			return returnValue;
		} else {
			// Starting at 1 makes a non-numeric value allow; "0" or "-1" deny, "2" allows.
			int position = 1;
			try {
				position = Integer.parseInt(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
			returnValue = (position > 0);
			return returnValue;
		}
	}

	public boolean allowCreateRoom() {
		return boolFromString(roomCreate);
	}

	public boolean allowInviteRoom() {
		return boolFromString(roomInvite);
	}

	public boolean allowLeftRoom() {
		return boolFromString(roomOut);
	}

}
