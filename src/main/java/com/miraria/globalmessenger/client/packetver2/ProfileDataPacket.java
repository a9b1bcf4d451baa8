/*
 * Holds a user's profile reply as plain fields, each with a getter and setter, and nothing
 * validates or derives a value. Times and size are kept as longs in whatever unit the caller
 * supplies. The file fields fileKey, path and size sit beside the profile fields in the same
 * object.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class ProfileDataPacket extends BaseItem {

    private String avatarUrl;
    /**
     * Long fields start at 0 until set, because Java zero-initializes them, so an unset time
     * cannot be told apart from a time of 0.
     */
    private long createTime;
    private String company;
    private String department;
    private String email;
    private long lastLoginTime;
    private String nickname;
    private String phoneNumber;
    private String position;
    private String statusMessage;
    private long updateTime;
    private String userName;
    
	public String getAvatarUrl() {
		return avatarUrl;
	}
	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}
	public long getCreateTime() {
		return createTime;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public String getCompany() {
		return company;
	}
	public void setCompany(String company) {
		this.company = company;
	}
	public String getDepartment() {
		return department;
	}
	public void setDepartment(String department) {
		this.department = department;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public long getLastLoginTime() {
		return lastLoginTime;
	}
	public void setLastLoginTime(long lastLoginTime) {
		this.lastLoginTime = lastLoginTime;
	}
	public String getNickname() {
		return nickname;
	}
	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public long getUpdateTime() {
		return updateTime;
	}
	public void setUpdateTime(long updateTime) {
		this.updateTime = updateTime;
	}
	public String getUserName() {
		return userName;
	}
	public void setUserName(String userName) {
		this.userName = userName;
	}
	

	private String fileKey;

	public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	/**
	 * The number is kept as a String, so its text is stored exactly as given.
	 */
	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * This field is written through setPath but read through getFilePath, and both names refer to
	 * this one field.
	 */
	private String path;

	public String getFilePath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	private long size;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}
