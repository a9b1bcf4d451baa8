/*
 * A mutable model filled in by a parser: a room key plus a Vector of members, each with a user key
 * and a name. getUsers and getEntries return the same live list, so a change made through one is
 * seen through the other.
 */
package app.messenger;

import java.util.Vector;

/**
 * One room's details (ROOMONE packet): the room key and its members.
 */
public class ChatRoomResponse extends BaseItem {
    private String roomKey;
    /**
     * Starts empty so callers can add members without a null check; setUsers replaces the list as
     * given, null included.
     */
    private Vector<ChatRoomUser> users = new Vector<ChatRoomUser>();

    /** A member of the room. */
    public static class ChatRoomUser {
        private String userKey;
        private String name;

        public String getUserKey() {
            return userKey;
        }

        public void setUserKey(String userKey) {
            this.userKey = userKey;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public Vector<ChatRoomUser> getUsers() {
        return users;
    }

    public Vector<ChatRoomUser> getEntries() {
        return users;
    }

    public void setUsers(Vector<ChatRoomUser> users) {
        this.users = users;
    }
}
