package app.messenger;

/**
 * The answer to a room invitation (ROOMINVITE packet): the room and the time the server created
 * the invitation.
 */
public class RoomInviteResult extends BaseItem {
    private String roomKey;
    private long time;

    public String getRoomKey() {
        return roomKey;
    }

    public void setRoomKey(String roomKey) {
        this.roomKey = roomKey;
    }

    public long getCreateDate() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
