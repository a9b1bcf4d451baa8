package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Holder for a label and a code plus a long sequence number that is 0 until set.
 */
public class LabelCodePacket extends BaseItem {
    
	private String label;
	private String code;
	private long sequenceNo;
	
	/**
	 * @return the label
	 */
	public String getLabel() {
		return label;
	}
	
	
	public void setSequenceNo(long sequenceNo) {
		this.sequenceNo = sequenceNo;
	}


	public long getSequenceNo() {
		return sequenceNo;
	}


	/**
	 * @param label the label to set
	 */
	public void setLabel(String label) {
		this.label = label;
	}
	/**
	 * @return the code
	 */
	public String getCode() {
		return code;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(String code) {
		this.code = code;
	}
	
	
	

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}
}
