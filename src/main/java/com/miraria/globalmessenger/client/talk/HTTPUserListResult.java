/*
 * Carries the outcome handed to the listener: a success flag and the create time that was stored.
 */
package com.miraria.globalmessenger.client.talk;

public class HTTPUserListResult {

	private long createTime;
	private boolean success;

	public long getCreateTime() {
		return createTime;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

}
