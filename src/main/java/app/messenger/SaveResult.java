/*
 * Parcelable record of a name, code and version. Only name has accessors; CREATOR rebuilds an
 * instance through the private Parcel constructor.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

public class SaveResult implements Parcelable {
    public static final Parcelable.Creator<SaveResult> CREATOR = new Parcelable.Creator<SaveResult>() {
        @Override
        public SaveResult createFromParcel(Parcel parcel) {
            return new SaveResult(parcel);
        }

        @Override
        public SaveResult[] newArray(int i) {
            // The array has length i, and every slot is null until it is filled.
            return new SaveResult[i];
        }
    };
    private int code;
    private String name;
    private int version;

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public void setName(String str) {
        this.name = str;
    }

    public String getName() {
        return this.name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order (name, code, version) must match the read order in the Parcel
        // constructor, or values land in the wrong fields.
        parcel.writeString(this.name);
        parcel.writeInt(this.code);
        parcel.writeInt(this.version);
    }

    public SaveResult() {
    }

    private SaveResult(Parcel parcel) {
        this.name = parcel.readString();
        this.code = parcel.readInt();
        this.version = parcel.readInt();
    }
}
