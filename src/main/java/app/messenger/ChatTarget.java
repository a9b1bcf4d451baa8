/*
 * Holds a chat target's name, id, photo URL and selection flag, and lets Android pass it between
 * components as a Parcelable by writing and reading the four fields in one fixed order.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

public class ChatTarget implements Parcelable{

    private String name = null;
    private String id = null;
    private String photoUrl = null;
    private boolean selected = false;

    public ChatTarget(String name, String id, String photoUrl, boolean selected) {
        this.name = name;
        this.id = id;
        this.photoUrl = photoUrl;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public boolean getSelected() {
        return selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(id);
        dest.writeString(photoUrl);
        // The boolean travels as a byte, 1 for true and 0 for false, and the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (selected ? 1 : 0));
    }

    protected ChatTarget(Parcel in) {
        name = in.readString();
        id = in.readString();
        photoUrl = in.readString();
        selected = in.readByte() != 0;
    }

    public static final Creator<ChatTarget> CREATOR = new Creator<ChatTarget>() {
        @Override
        public ChatTarget createFromParcel(Parcel in) {
            return new ChatTarget(in);
        }

        @Override
        public ChatTarget[] newArray(int size) {
            return new ChatTarget[size];
        }
    };
}
