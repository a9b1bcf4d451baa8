/*
 * Holds the fields of a file request as a plain bean. Each private field has a matching getter and
 * setter that stores or returns the value without validation or conversion, and no method reads
 * any other field. Fields that were never set keep the Java defaults: 0 for the numeric fields and
 * null for the strings.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class FileRequestPacket2 extends BaseItem {
	private String roomKey;
	private String name;
	private String fileType;
	private long size;
	private String ip;
	/**
	 * port and number are kept as Strings exactly as set, with no numeric check.
	 */
	private String port;
	private String number;
	private long recordingTime;
	private int resultCode;
	
	public void setSize(long size) {
		this.size = size;
	}
	
	public String getRoomKey() {
		return roomKey;
	}
	
	public void setPort(String port) {
		this.port = port;
	}
	
	
	public void setRecordingTime(long recordingTime) {
		this.recordingTime = recordingTime;
	}
	
	public long getRecordingTime() {
		return recordingTime;
	}
	
	public long getSize() {
		return size;
	}
	
	public String getPort() {
		return port;
	}
	
	public String getNumber() {
		return number;
	}
	
	public String getIp() {
		return ip;
	}
	
	public void setIp(String ip) {
		this.ip = ip;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}
	
	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
	
	
	public String getFileType() {
		return fileType;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}
	
	public int getResultCode() {
		return resultCode;
	}
	
	public void ignoreValue(String value) {
		// dummy
	}

	/**
	 * chatRoomKey is stored separately from roomKey, so setting one leaves the other unchanged.
	 */
	private String chatRoomKey;

	public String getChatRoomKey() {
		return chatRoomKey;
	}

	public void setChatRoomKey(String chatRoomKey) {
		this.chatRoomKey = chatRoomKey;
	}

	/**
	 * host is a separate field from ip, and neither setter touches the other.
	 */
	private String host;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	private String serverFileName;

	public String getServerFileName() {
		return serverFileName;
	}

	public void setServerFileName(String serverFileName) {
		this.serverFileName = serverFileName;
	}

	private long timestamp;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
