/*
 * Keeps the data of one chat room in plain fields that are reached only through getters and
 * setters: its id, title, name, two separate time values, list position, unread count and contact
 * items, plus the login id, login time and label taken from a re-login answer. No setter checks or
 * changes its input, so ranges, nulls and ordering are left to the callers.
 */
package app.messenger;

import java.util.Vector;

import com.miraria.globalmessenger.client.packetver2.AttachmentListPacket;

public class ChatRoomInfo extends BaseItem {
    private long roomId;
    private String title;
    private String name;
    private long timestamp;
    /**
     * Kept apart from timestamp, and neither setter touches the other field, so callers must set
     * each value they need.
     */
    private long updatedAt;
    private int position;
    /**
     * Any int is accepted, negatives included, and nothing in this class increments or resets it.
     */
    private int unreadCount;
    /**
     * Null until setItems is called.
     */
    private Vector<ContactList.Item> items;

    @Override
    public void setDescription(String description) {

    }

    @Override
    public void setCount(int count) {

    }

    @Override
    public void onItemsChanged(Vector<AttachmentListPacket.Attachment> items) {

    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    /**
     * Returns the stored Vector itself, so any change made through it alters this room's items.
     */
    public Vector<ContactList.Item> getItems() {
        return items;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getTitle() {
        return title;
    }

    public void setItems(Vector<ContactList.Item> items) {
        this.items = items;
    }

    public void setTimestamp(long time) {
        this.timestamp = time;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    // login id, login time and the API label of a re-login answer
    private String loginId;
    private long loginTime;
    private String roomLabel;

    public String getLoginId() {
        return loginId;
    }

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public String getRoomLabel() {
        return roomLabel;
    }

    public void setRoomLabel(String roomLabel) {
        this.roomLabel = roomLabel;
    }
}
