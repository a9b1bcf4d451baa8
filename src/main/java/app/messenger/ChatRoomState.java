/*
 * A state object passed between screens as a Parcelable, with every field written and read back in
 * the same order. setPageInfo records the time of the oldest loaded message and the size of the
 * last page. isLoadable keeps allowing requests until a page of size 0 arrives. Member names and
 * member keys are kept as two lists and cleared together.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * The room a chat screen shows, handed between screens in a bundle ("b_k_c_state"): its local id
 * (negative while the room does not exist yet), its server key, the user a one-to-one chat is
 * opened with, whether it is a fire room (which shows the map), the members and the paging state
 * of the message history (time of the oldest loaded message, count of the last page).
 */
public class ChatRoomState implements Parcelable {
    /**
     * Stays -1 until a local id is set.
     */
    private long roomId = -1;
    private String roomKey;
    private String userKey;
    private boolean mapEnabled;
    private long firstMessageTime;
    /**
     * Starts at -1 so isLoadable is true before any page has been fetched.
     */
    private int pageCount = -1;
    private ArrayList<String> members = new ArrayList<>();
    private ArrayList<String> memberKeys = new ArrayList<>();

    public ChatRoomState() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one method without
     * the other shifts every later field.
     */
    protected ChatRoomState(Parcel in) {
        roomId = in.readLong();
        roomKey = in.readString();
        userKey = in.readString();
        // The boolean travels as the int 1 or 0.
        mapEnabled = in.readInt() == 1;
        firstMessageTime = in.readLong();
        pageCount = in.readInt();
        members = in.createStringArrayList();
        memberKeys = in.createStringArrayList();
    }

    public long getRoomId() { return roomId; }
    public void setRoomId(long roomId) { this.roomId = roomId; }
    public String getRoomKey() { return roomKey; }
    public void setRoomKey(String roomKey) { this.roomKey = roomKey; }
    public String getUserKey() { return userKey; }
    public void setUserKey(String userKey) { this.userKey = userKey; }
    public boolean isMapEnabled() { return mapEnabled; }

    /**
     * Sets the server key and the map flag in one call.
     */
    public void setRoomDetails(String roomKey, boolean mapEnabled) {
        this.roomKey = roomKey;
        this.mapEnabled = mapEnabled;
    }

    public ArrayList<String> getMembers() { return members; }
    /**
     * null is replaced with an empty list, so getMembers stays non-null after a set; setMemberKeys
     * below does the same.
     */
    public void setMembers(ArrayList<String> members) { this.members = members != null ? members : new ArrayList<String>(); }
    public ArrayList<String> getMemberKeys() { return memberKeys; }
    public void setMemberKeys(ArrayList<String> memberKeys) { this.memberKeys = memberKeys != null ? memberKeys : new ArrayList<String>(); }

    public void clearMembers() {
        members.clear();
        memberKeys.clear();
    }

    public long getFirstMessageTime() { return firstMessageTime; }

    /** Paging after a history page came: the oldest message's time and how many came. */
    public void setPageInfo(long firstMessageTime, int pageCount) {
        this.firstMessageTime = firstMessageTime;
        this.pageCount = pageCount;
    }

    /** More history can be asked for until a page came back empty (-1 means none asked yet). */
    public boolean isLoadable() {
        // For example, -1 (nothing asked yet) and 20 both allow loading, while 0 stops it.
        return pageCount != 0;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(roomId);
        dest.writeString(roomKey);
        dest.writeString(userKey);
        dest.writeInt(mapEnabled ? 1 : 0);
        dest.writeLong(firstMessageTime);
        dest.writeInt(pageCount);
        dest.writeStringList(members);
        dest.writeStringList(memberKeys);
    }

    /**
     * Android needs this static CREATOR to rebuild the object from a Parcel.
     */
    public static final Creator<ChatRoomState> CREATOR = new Creator<ChatRoomState>() {
        @Override
        public ChatRoomState createFromParcel(Parcel in) { return new ChatRoomState(in); }

        @Override
        public ChatRoomState[] newArray(int size) { return new ChatRoomState[size]; }
    };
}
