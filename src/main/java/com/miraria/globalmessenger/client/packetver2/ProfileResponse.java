/*
 * Holds a user profile result as a BaseItem: display name, user name, email and an int count, each
 * set and read through plain accessors with no checks.
 */
package com.miraria.globalmessenger.client.packetver2;

import app.messenger.BaseItem;

public class ProfileResponse extends BaseItem
{
	private int count;
	private String displayName, userName, email;
	public void setEmail(String value)
	{
		email = value;
	}
	public String getDisplayName()
	{
		return this.displayName;
	}

	public String getUserName()
	{
		return userName;
	}
	
	public String getEmail()
	{
		return email;
	}
	
	public int getCount()
	{
		return this.count;
	}
	
	public void setUserName(String arg)
	{
		this.userName = arg;
	}
	
	public void setDisplayName(String arg)
	{
		this.displayName = arg;
	}
	
	public void setCount(int arg)
	{
		this.count = arg;
	}
}
