/*
 * Parcelable row model for the user picker, filled either from a contact or from a keyword group
 * and passed between components through a Parcel. Fields take values from differently named source
 * getters, so each field means what its constructor puts in it. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them.
 */
package app.messenger;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

public class UserParcel implements Parcelable {
    /**
     * Rebuilds instances from a Parcel through the protected constructor; newArray supplies typed
     * arrays for unparcelling.
     */
    public static final Creator<UserParcel> CREATOR = new Creator<UserParcel>() {
        @Override
        public UserParcel createFromParcel(Parcel in) {
            return new UserParcel(in);
        }

        @Override
        public UserParcel[] newArray(int size) {
            return new UserParcel[size];
        }
    };
    private String avatarUrl;
    private int count;
    private String description;
    private String email;
    private String extra;
    private String key;
    private boolean muted;
    private String name;
    private String nickname;
    private boolean pinned;
    private boolean selected;
    private String statusMessage;
    private String subtitle;
    private String title;
    private long timestamp;
    private int type;
    private boolean verified;

    /**
     * Set only by the group constructor, as the group's item count; a contact keeps the default 0.
     */
    private int status;

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getKey() {
        return this.key;
    }

    public String getName() {
        return this.name;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getAvatarUrl() {
        return this.avatarUrl;
    }

    public String getEmail() {
        return this.email;
    }

    public int getStatus() {
        return this.status;
    }

    public String getNickname() {
        return this.nickname;
    }

    public int getType() {
        return this.type;
    }

    public boolean isMuted() {
        return this.muted;
    }

    public String getDescription() {
        return this.description;
    }

    public int getCount() {
        return this.count;
    }

    public String getTitle() {
        return this.title;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public boolean isPinned() {
        return this.pinned;
    }

    /**
     * Contact form: copies contact fields, starts unpinned with count 0, and leaves statusMessage
     * null when the contact has no parent.
     */
    public UserParcel(Context context, RosterUser user, boolean isSelected) {
        this.key = user.getUserKey();
        // The contact's status value is stored as type, while the status field stays 0.
        this.type = user.getStatus();
        this.selected = isSelected;
        this.pinned = false;
        this.name = user.getLocalPhone();
        this.nickname = user.getNickName();
        this.avatarUrl = user.getEmail();
        this.verified = user.hasNewPhoto();
        this.email = user.getDisplayName(context);
        this.description = user.getName(context);
        this.timestamp = user.getPhotoTime();
        this.muted = user.isFemale();
        this.count = 0;
        this.title = user.getSipPhone();
        if (user.getParent() != null) {
            this.statusMessage = user.getParent().getLocalizedName();
        }
        this.subtitle = user.getPosition();
        this.extra = user.getShortPosition();
    }

    /**
     * Group form: type is fixed at 1, the row is pinned, contact-only strings are empty, count
     * takes the group type and status takes its item count.
     */
    public UserParcel(KeywordGroup group, boolean isSelected) {
        this.key = group.getKey();
        this.type = 1;
        this.selected = isSelected;
        this.pinned = true;
        this.name = "";
        this.nickname = "";
        this.avatarUrl = "";
        this.email = group.getLocalizedName();
        this.description = group.getDisplayName();
        this.verified = false;
        this.timestamp = 0L;
        this.count = group.getType();
        this.title = "";
        this.subtitle = "";
        this.extra = "";
        if (group.getParent() != null) {
            this.statusMessage = group.getParent().getLocalizedName();
        }
        this.status = group.getItemCount();
    }

    /**
     * Read order must match writeToParcel; a swapped pair, for example two adjacent strings, would
     * silently mix field values.
     */
    protected UserParcel(Parcel in) {
        this.type = in.readInt();
        this.key = in.readString();
        // Booleans are carried as single bytes, 1 for true and 0 for false, and any non-zero byte
        // reads back as true.
        this.selected = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        this.name = in.readString();
        this.nickname = in.readString();
        this.avatarUrl = in.readString();
        this.email = in.readString();
        this.description = in.readString();
        this.verified = in.readByte() != 0;
        this.timestamp = in.readLong();
        this.muted = in.readByte() != 0;
        this.count = in.readInt();
        this.title = in.readString();
        this.statusMessage = in.readString();
        this.subtitle = in.readString();
        this.extra = in.readString();
        this.status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the format the Parcel constructor reads; adding a field means
        // adding it in the same place in both.
        dest.writeInt(this.type);
        dest.writeString(this.key);
        dest.writeByte(this.selected ? (byte) 1 : 0);
        dest.writeByte(this.pinned ? (byte) 1 : 0);
        dest.writeString(this.name);
        dest.writeString(this.nickname);
        dest.writeString(this.avatarUrl);
        dest.writeString(this.email);
        dest.writeString(this.description);
        dest.writeByte(this.verified ? (byte) 1 : 0);
        dest.writeLong(this.timestamp);
        dest.writeByte(this.muted ? (byte) 1 : 0);
        dest.writeInt(this.count);
        dest.writeString(this.title);
        // statusMessage may be null for a contact or group with no parent; writeString records
        // null and readString returns it as null.
        dest.writeString(this.statusMessage);
        dest.writeString(this.subtitle);
        dest.writeString(this.extra);
        dest.writeInt(this.status);
    }
}
