/*
 * Holds an id, title, path and enabled flag that can be passed between Android components as a
 * Parcelable. Fields are written and read in one fixed order: id, title, path, enabled.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelItem implements Parcelable {
    private int id;
    private String title;
    private String path;
    private boolean enabled;

    protected ParcelItem(Parcel in) {
        id = in.readInt();
        title = in.readString();
        path = in.readString();
        // The flag travels as a byte, 1 for true and 0 for false, and any non-zero byte reads as
        // true.
        enabled = in.readByte() != 0;
    }

    public static final Creator<ParcelItem> CREATOR = new Creator<ParcelItem>() {
        @Override
        public ParcelItem createFromParcel(Parcel in) {
            return new ParcelItem(in);
        }

        @Override
        public ParcelItem[] newArray(int size) {
            return new ParcelItem[size];
        }
    };

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor exactly, or values land in the wrong
        // fields.
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(path);
        dest.writeByte((byte) (enabled ? 1 : 0));
    }

    public ParcelItem(int id, String title, String path, boolean enabled) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.enabled = enabled;
    }
}
