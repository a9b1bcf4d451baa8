/*
 * Plain data record with a room key and the unread message count for that room, null and 0 until
 * the setters are called.
 */
package app.messenger;

/**
 * How many messages of a room the user has not fetched yet (ROOMNEWMSGCNT answer).
 */
public class ExtendedRecord extends BaseItem {
    private String roomKey;
    private long unreadCount;

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public long getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(long unreadCount) {
        this.unreadCount = unreadCount;
    }
}
