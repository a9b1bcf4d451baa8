package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Holder for a message or event's subject, body, location, user keys, start and end times and
 * attachment bytes.
 */
public class MessageDetailPacket extends BaseItem {

	private byte[] attachment;
	private String body;
	private long endTime;
	private String location;
	private String ownerKey;
	private String receiverKey;
	private String senderKey;
	private long startTime;
	private String subject;
	
	/**
	 * @return the attachment
	 */
	public byte[] getAttachment() {
		return attachment;
	}
	/**
	 * @return the body
	 */
	public String getBody() {
		return body;
	}
	/**
	 * @return the endTime
	 */
	public long getEndTime() {
		return endTime;
	}
	/**
	 * @return the location
	 */
	public String getLocation() {
		return location;
	}
	/**
	 * @return the ownerKey
	 */
	public String getOwnerKey() {
		return ownerKey;
	}
	/**
	 * @return the receiverKey
	 */
	public String getReceiverKey() {
		return receiverKey;
	}
	/**
	 * @return the senderKey
	 */
	public String getSenderKey() {
		return senderKey;
	}
	/**
	 * @return the startTime
	 */
	public long getStartTime() {
		return startTime;
	}
	/**
	 * @return the subject
	 */
	public String getSubject() {
		return subject;
	}
	/**
	 * @param attachment the attachment to set
	 */
	public void setAttachment(byte[] attachment) {
		// Stores the array reference as given and makes no copy, so later changes to the caller's
		// array show up here.
		this.attachment = attachment;
	}
	/**
	 * @param body the body to set
	 */
	public void setBody(String body) {
		this.body = body;
	}
	/**
	 * @param endTime the endTime to set
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}
	/**
	 * @param location the location to set
	 */
	public void setLocation(String location) {
		this.location = location;
	}
	/**
	 * @param ownerKey the ownerKey to set
	 */
	public void setOwnerKey(String ownerKey) {
		this.ownerKey = ownerKey;
	}
	/**
	 * @param receiverKey the receiverKey to set
	 */
	public void setReceiverKey(String receiverKey) {
		this.receiverKey = receiverKey;
	}
	/**
	 * @param senderKey the senderKey to set
	 */
	public void setSenderKey(String senderKey) {
		this.senderKey = senderKey;
	}
	/**
	 * @param startTime the startTime to set
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}
	/**
	 * @param subject the subject to set
	 */
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	/**
	 * These four methods take a value and keep nothing; calling them changes no field.
	 */
	public void ignoreStatus(String ignoredStatus){
	    
	}
	
	public void ignoreLong(long ignoredLong){
	    
	}
	
	public void ignoreInt(int ignoredInt){
	    
	}
	
	public void ignoreValue(String ignoredString){
	    
	}

	private int cloudDisk;

	public int getCloudDisk() {
		return cloudDisk;
	}

	public void setCloudDisk(int cloudDisk) {
		this.cloudDisk = cloudDisk;
	}

	private String fileType;

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	private String receiver;

	public String getReceiver() {
		return receiver;
	}

	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}

	private long sent;

	public long getSent() {
		return sent;
	}

	public void setSent(long sent) {
		this.sent = sent;
	}

	private long size;

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	private String status;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
