/*
 * Parcelable summary of a chat session built from a ChatRoom, carrying a createdAt value, sender,
 * subject, body, four flags and a list of tags. The ChatRoom constructor fills only some of the
 * fields, while body and the pinned, read and starred flags stay null or false until their setters
 * are called. The parcel constructor reads the fields back in the order writeToParcel writes them.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import com.miraria.globalmessenger.provider.ChatRoom;

import java.util.ArrayList;

public class SessionInfo implements Parcelable {
    private long createdAt;
    private String sender;
    private String subject;
    private String body;
    private boolean pinned;
    private boolean read;
    private boolean starred;
    private boolean archived;
    private ArrayList<String> tags;

    /**
     * Fields are filled from differently named ChatRoom values: room id to createdAt, room key to
     * sender, the fire-room flag to archived, the display label to subject, and sub-room names to
     * tags.
     */
    public SessionInfo(ChatRoom data) {
        this.createdAt = data.getRoomId();
        this.sender = data.getRoomKey();
        this.archived = data.isFireRoom();
        this.subject = data.getDisplayLabel();
        this.tags = data.getSubRoomNames();
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public boolean isArchived() {
        return archived;
    }

    public String getSubject() {
        return subject;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public ArrayList<String> getTags() {
        // Returns the stored list itself, so a caller's edits change this session.
        return tags;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    public long getCreatedAt() {
        return this.createdAt;
    }

    public boolean isRead() {
        return this.read;
    }

    public String getBody() {
        return this.body;
    }

    public String getSender() {
        return this.sender;
    }

    public boolean isStarred() {
        return this.starred;
    }

    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.createdAt);
        dest.writeString(this.sender);
        dest.writeString(this.subject);
        dest.writeString(this.body);
        // Each boolean is written as one byte, 1 or 0, and the reader treats any non-zero byte as
        // true.
        dest.writeByte((byte) (this.pinned ? 1 : 0));
        dest.writeByte((byte) (this.read ? 1 : 0));
        dest.writeByte((byte) (this.starred ? 1 : 0));
        dest.writeByte((byte) (this.archived ? 1 : 0));
        // A null tag list is written so that createStringArrayList reads it back as null.
        dest.writeStringList(this.tags);
    }

    public void setBody(String str) {
        this.body = str;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must read in writeToParcel's order: one long, three strings, four flag bytes, then the tags;
     * a mismatch shifts every later field.
     */
    protected SessionInfo(Parcel in) {
        this.createdAt = in.readLong();
        this.sender = in.readString();
        this.subject = in.readString();
        this.body = in.readString();
        this.pinned = in.readByte() != 0;
        this.read = in.readByte() != 0;
        this.starred = in.readByte() != 0;
        this.archived = in.readByte() != 0;
        this.tags = in.createStringArrayList();
    }
}
