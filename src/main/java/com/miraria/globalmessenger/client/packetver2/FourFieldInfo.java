/*
 * Holds four generic string fields, a number and a boolean flag; the SIP accessors are second
 * names for two of the four fields. getSipKey and setSipKey read and write the same field as
 * getFourth and setFourth. getToUserKey and setToUserKey do the same for getFirst and setFirst, so
 * a write through either name is seen through the other.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class FourFieldInfo extends BaseItem {

	private String first;
	private String second;
	private String third;
	private String fourth;

	public String getSecond() {
		return second;
	}

	public String getFirst() {
		return first;
	}

	public String getThird() {
		return third;
	}

	/**
	 * Discards its argument; no field is set.
	 */
	public void ignore(String fifth) {
	}

	public void setSecond(String second) {
		this.second = second;
	}

	public void setFirst(String first) {
		this.first = first;
	}

	public void setFourth(String fourth) {
		this.fourth = fourth;
	}

	public void setThird(String third) {
		this.third = third;
	}

	public String getFourth() {
		return fourth;
	}
	/**
	 * Both setters here discard their argument.
	 */
	// the VIDEO flag of a SIP answer
	private boolean ignoredFlag;

	public void setIgnoredFlag(boolean ignored) {
		this.ignoredFlag = ignored;
	}

	public boolean isIgnoredFlag() {
		return ignoredFlag;
	}
	/**
	 * Discards the value; of the flag and number setters, only setIgnoredFlag stores anything.
	 */
	public void setIgnoredNumber(long number) {
	}	

	private String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	// a SIP answer's SIPKEY is the fourth field, its TO_USERKEY the first
	public String getSipKey() {
		return fourth;
	}

	public void setSipKey(String sipKey) {
		this.fourth = sipKey;
	}

	public String getToUserKey() {
		return first;
	}

	public void setToUserKey(String toUserKey) {
		this.first = toUserKey;
	}
}
