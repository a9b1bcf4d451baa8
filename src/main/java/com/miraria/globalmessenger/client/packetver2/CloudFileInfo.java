/*
 * Holds the details of one file shared through the cloud: who sent it and to whom, the room, name,
 * type, sizes, URLs, thumbnail bytes, time and status. There is no logic here. Each getter returns
 * whatever its setter last stored. Unset references stay null and unset longs stay 0.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class CloudFileInfo extends BaseItem {

	private String receiver;
	private String number;
	private String roomKey;
	private long time;
	private String url;
	private String fileName;
	private String fileType;
	private String thumbnailUrl;
	/**
	 * The array is kept and handed back as the same reference. Changes a caller makes to it after
	 * setThumbnail show up through getThumbnail.
	 */
	private byte[] thumbnail;
	/**
	 * Independent of fileSize below, since neither setter touches the other field. Code that reads
	 * one size must use the same field that its producer filled in.
	 */
	private long size;
	private String sender;
	private long status;

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getReceiver() {
		return receiver;
	}

	public String getFileType() {
		return fileType;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getUrl() {
		return url;
	}

	public String getRoomKey() {
		return roomKey;
	}

	public String getSender() {
		return sender;
	}

	public String getNumber() {
		return number;
	}

	public long getStatus() {
		return status;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	public long getTime() {
		return time;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setStatus(long status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public void setSize(long size) {
		this.size = size;
	}

	private String displayName;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * A second size value, kept apart from size. Setting it leaves size at whatever it held
	 * before, which is 0 if it was never set.
	 */
	private long fileSize;

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * The ip and phoneNumber fields are plain stored strings. Nothing here checks their format.
	 */
	private String ip;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	private String phoneNumber;

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

    // server path of the file (PATH), kept as the message's media path
    private String mediaPath;

    public String getMediaPath() {
        return mediaPath;
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }
}
