/*
 * Holds a member record through plain accessors: user key, group name, position, phone, an active
 * flag, target user key, SIP key and number.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class MemberInfo extends BaseItem {
	private String userKey;
	private String groupName;
	private String position;
	private String phone;
	/**
	 * Also returned by isVideoEnabled, so setting it changes both answers.
	 */
	private boolean active;

	public String getPhone() {
		return phone;
	}

	public String getPosition() {
		return position;
	}

	public String getUserKey() {
		return userKey;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/**
	 * Accepts a department but stores nothing, so no getter can return it.
	 */
	public void setDepartment(String department) {
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Discards the timestamp; no field holds it.
	 */
	public void setLegacyTimestamp(long timestamp) {
	}
	

	private String targetUserKey;

	public String getTargetUserKey() {
		return targetUserKey;
	}

	public void setTargetUserKey(String targetUserKey) {
		this.targetUserKey = targetUserKey;
	}

	private String sipKey;

	public String getSipKey() {
		return sipKey;
	}

	public void setSipKey(String sipKey) {
		this.sipKey = sipKey;
	}

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * The call's video flag, kept in the active field by the alarm parser.
	 */
	public boolean isVideoEnabled() {
		return active;
	}
}
