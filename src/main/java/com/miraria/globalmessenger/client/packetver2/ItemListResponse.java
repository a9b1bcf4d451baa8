/*
 * Holds a page of list entries plus a separately stored total count as a BaseItem result; each
 * ListItem carries a name, title, user key, size and a one-byte level.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

public class ItemListResponse extends BaseItem
{
	/**
	 * Set independently of items, so it need not equal items.size().
	 */
	private long	totalCount;
	private Vector<ListItem> items;
	
	public Vector<ListItem> getItems()
	{
		return items;
	}
	
	public long getTotalCount()
	{
		return this.totalCount;
	}
	
	public void setTotalCount(long arg)
	{
		this.totalCount = arg;
	}
	
	/**
	 * Stores the given Vector itself, so later changes the caller makes show through getItems.
	 */
	public void setItems(Vector<ListItem> arg)
	{
		this.items = arg;
	}
	
	public static class ListItem
	{
		private String name;
		private byte level;
		private long size;
		private String title;
		
		public void setTitle(String arg)
		{
			title = arg;
		}
		
		public String getTitle()
		{
			return title;
		}
		
		public String getName()
		{
			return name;
		}

		public byte getLevel()
		{
			return level;
		}

		public long getSize()
		{
			return size;
		}

		public void setName(String arg)
		{
			this.name = arg;
		}

		public void setSize(long arg)
		{
			this.size = arg;
		}

		public void setLevel(byte arg)
		{
			this.level = arg;
		}

		private String userKey;

		public String getUserKey()
		{
			return userKey;
		}

		public void setUserKey(String arg)
		{
			this.userKey = arg;
		}
	}
}
