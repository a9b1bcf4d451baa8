/*
 * Holds one contact's email, fax, mobile and phone along with the room and user keys it belongs
 * to. Setters store values unchanged and check no format, and fields that are never set stay null.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class ContactInfo extends BaseItem {

	private String email;
	private String fax;
	private String mobile;
	private String phone;

	public String getFax() {
		return fax;
	}

	public String getMobile() {
		return mobile;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	private String userKey;

	public String getUserKey() {
		return userKey;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}
}
