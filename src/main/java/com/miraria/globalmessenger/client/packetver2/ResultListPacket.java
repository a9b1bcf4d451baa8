package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

/**
 * Named list of result items, each with a label, a code and a long count.
 */
public class ResultListPacket extends BaseItem {

	public static class ResultItem {

		private long count;
		private String label;
		private String code;

		/**
		 * @param label
		 *            the label to set
		 */
		public void setLabel(String label) {
			this.label = label;
		}

		/**
		 * @param count
		 *            the count to set
		 */
		public void setCount(long count) {
			this.count = count;
		}

		/**
		 * @return the label
		 */
		public String getLabel() {
			return label;
		}

		/**
		 * @return the count
		 */
		public long getCount() {
			return count;
		}

		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

	}

	private Vector<ResultItem> items;
	private String name;

	/**
	 * @return the items
	 */
	public Vector<ResultItem> getItems() {
		return items;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param items
	 *            the items to set
	 */
	public void setItems(Vector<ResultItem> items) {
		this.items = items;
	}

	/**
	 * Takes a value and keeps nothing.
	 */
	public void ignoreValue(String ignored) {

	}

	private String roomKey;

	public String getRoomKey() {
		return roomKey;
	}

	public void setRoomKey(String roomKey) {
		this.roomKey = roomKey;
	}
}
