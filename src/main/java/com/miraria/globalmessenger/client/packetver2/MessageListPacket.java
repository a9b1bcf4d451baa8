/*
 * Carries a parsed room list to the code that stores it. items keeps the rooms in the order they
 * were added. A MessageItem entry is a full room, and a bare ItemBase only names a room, so a
 * consumer tells them apart by class. It must test for MessageItem first, because MessageItem
 * extends ItemBase. pageIndex, oldRoomTime and accountId travel alongside the list and are
 * returned as set.
 */
package com.miraria.globalmessenger.client.packetver2;

import java.util.Vector;

import app.messenger.BaseItem;

/**
 * Room list reply: one item per room, a full MessageItem for a ROOM element and a bare ItemBase
 * (room key only) for a room the user has left. The page index is the largest STATUSTIME seen,
 * which the handler keeps as the room list's last update.
 */
public class MessageListPacket extends BaseItem {
	/**
	 * Starts empty, so entries can be added through getItems() without calling the setter first.
	 */
	private Vector<ItemBase> items = new Vector<ItemBase>();
	private long pageIndex;
	private long oldRoomTime;
	private long accountId;

	public Vector<ItemBase> getItems() {
		return items;
	}

	/**
	 * Replaces the whole vector with whatever is passed in, null included.
	 */
	public void setItems(Vector<ItemBase> items) {
		this.items = items;
	}

	public long getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(long pageIndex) {
		this.pageIndex = pageIndex;
	}

	public long getOldRoomTime() {
		return oldRoomTime;
	}

	public void setOldRoomTime(long oldRoomTime) {
		this.oldRoomTime = oldRoomTime;
	}

	/**
	 * The local account the rooms belong to; 0 when not set.
	 */
	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

	/**
	 * A room known only by its key.
	 */
	public static class ItemBase {
		/**
		 * The only field a left room carries. MessageItem inherits it, so every entry of the list
		 * has a room key.
		 */
		private String roomKey;

		public String getRoomKey() {
			return roomKey;
		}

		public void setRoomKey(String roomKey) {
			this.roomKey = roomKey;
		}
	}

	/**
	 * One room of the list with its last message. The setters take the ROOM attributes; the
	 * getters give them under the names of the room columns they are stored in.
	 */
	public static class MessageItem extends ItemBase {
		/**
		 * Each setter writes one field and a differently named getter reads it. setUsers fills
		 * getSubject, setNote fills getLastSenderUserKey and setUnreadCount fills getTimestamp.
		 * setLiveChat fills getRank, setAlias fills getPreviousAlias and setPublicAlias fills
		 * getPublicLabel. setFireChat fills getPriority, setStatus fills getFavourite and
		 * setFireRoomCode fills getTitle.
		 */
		private String sender;
		private String users;
		/**
		 * Starts as an empty vector, unlike the other reference fields, which stay null until they
		 * are set.
		 */
		private Vector<String> tags = new Vector<String>();
		private String body;
		private String lastSenderUserKey;
		private long sequence;
		private String label;
		/**
		 * This and the other int and long fields read 0 until the parser sets them.
		 */
		private int type;
		private long unreadCount;
		private int liveChat;
		private int level;
		private String alias;
		private String owner;
		private String publicAlias;
		private String url;
		private int count;
		private int fireChat;
		private int favourite;
		private String link;
		private String fireRoomCode;
		private String code;
		private String memo;
		private int deleted;

		/** Room name (NAME). */
		public String getSender() {
			return sender;
		}

		public void setSender(String sender) {
			this.sender = sender;
		}

		/** Comma separated member keys (USERS). */
		public String getSubject() {
			return users;
		}

		public void setUsers(String users) {
			this.users = users;
		}

		public Vector<String> getTags() {
			return tags;
		}

		public void setTags(Vector<String> tags) {
			this.tags = tags;
		}

		/** Number of the last message (LAST_MESSAGE_NUMBER). */
		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public String getLastSenderUserKey() {
			return lastSenderUserKey;
		}

		/** Key of the last message's sender (SENDERKEY). */
		public void setNote(String senderKey) {
			this.lastSenderUserKey = senderKey;
		}

		/** Time of the last message (LASTTIME). */
		public long getSequence() {
			return sequence;
		}

		public void setSequence(long sequence) {
			this.sequence = sequence;
		}

		/** Text of the last message (MSG). */
		public String getLabel() {
			return label;
		}

		public void setLabel(String label) {
			this.label = label;
		}

		/** Read mark of the user (IREAD). */
		public int getType() {
			return type;
		}

		public void setType(int type) {
			this.type = type;
		}

		/** Unread count on the server (UNREAD). */
		public long getTimestamp() {
			return unreadCount;
		}

		public void setUnreadCount(long unreadCount) {
			this.unreadCount = unreadCount;
		}

		/** 1 for a live chat room (LIVECHAT). */
		public int getRank() {
			return liveChat;
		}

		public void setLiveChat(int liveChat) {
			this.liveChat = liveChat;
		}

		/** 1 for a guest chat room (GUESTCHAT). */
		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		/** Room alias (ALIAS). */
		public String getPreviousAlias() {
			return alias;
		}

		public void setAlias(String alias) {
			this.alias = alias;
		}

		/** Private room label (PRIVATEALIAS). */
		public String getOwner() {
			return owner;
		}

		public void setOwner(String owner) {
			this.owner = owner;
		}

		/** Public room label (PUBLICALIAS). */
		public String getPublicLabel() {
			return publicAlias;
		}

		public void setPublicAlias(String publicAlias) {
			this.publicAlias = publicAlias;
		}

		/** Group user type of the room (TYPE). */
		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		/** Push alert setting of the room (ALERTROOM). */
		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		/** Fire room type (FIRECHAT). */
		public int getPriority() {
			return fireChat;
		}

		public void setFireChat(int fireChat) {
			this.fireChat = fireChat;
		}

		/** Favourite mark (FAVORITEROOM). */
		public int getFavourite() {
			return favourite;
		}

		public void setStatus(int favourite) {
			this.favourite = favourite;
		}

		/** Group call number (GROUPSIPNUMBER). */
		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}

		/** Fire room code (FIREROOMCODE). */
		public String getTitle() {
			return fireRoomCode;
		}

		public void setFireRoomCode(String fireRoomCode) {
			this.fireRoomCode = fireRoomCode;
		}

		/** Fire room position (FIREROOMGPS). */
		public String getCode() {
			return code;
		}

		public void setCode(String code) {
			this.code = code;
		}

		/** Room tag (TAG). */
		public String getMemo() {
			return memo;
		}

		public void setMemo(String memo) {
			this.memo = memo;
		}

		/** 1 when the last message was deleted (IS_DELETED). */
		public int getFlag() {
			return deleted;
		}

		public void setDeleted(int deleted) {
			this.deleted = deleted;
		}
	}
}
