package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

/**
 * Detail reply with subject, content, body, timestamp and priority.
 */
public class DetailResponse extends BaseItem
{
	private String content, subject, body;
	/**
	 * Holds whatever long is passed to setTimestamp, with no conversion.
	 */
	private long timestamp;
	private int priority;

	public void setSubject(String sbj)
	{
		this.subject = sbj;
	}

	public String getSubject()
	{
		return subject;
	}
	
	public int getPriority()
	{
		return this.priority;
	}
	public void setTitle(String value)
	{
		this.body = value;
	}
	
	public void setPriority(int value)
	{
		this.priority = value;
	}
	
	public void setTimestamp(long t)
	{
		this.timestamp = t;
	}
	
	public String getContent()
	{
		return content;
	}
	
	public void setBody(String arg)
	{
		this.content = arg;
	}

	public String getBody()
	{
		return this.body;
	}
	public long getTimestamp()
	{
		return this.timestamp;
	}

	private String fileKey;

	public String getFileKey() {
		return fileKey;
	}

	public void setFileKey(String fileKey) {
		this.fileKey = fileKey;
	}

	/**
	 * The ROOMKEY of the reply, which the parser stores through setBody.
	 */
	public String getRoomKey() {
		return content;
	}

	/**
	 * The message NUMBER of the reply, which the parser stores through setTitle.
	 */
	public String getMessageKey() {
		return body;
	}
}
