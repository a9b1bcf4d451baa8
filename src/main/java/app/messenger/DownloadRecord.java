/*
 * Holds a download's status, local file path and primary key as an AudioStatusEvent, with only the
 * status changeable after construction. It passes between Android components as a Parcelable:
 * writeToParcel and the Parcel constructor must use the same field order, and CREATOR is what
 * Android calls to rebuild instances.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadRecord implements AudioStatusEvent, Parcelable {
    private int status;
    private String localFile;
    private String primaryKey;

    /**
     * The argument order here (key, status, file) differs from the parcel order, so callers must
     * not assume the two match.
     */
    public DownloadRecord(String primaryKey, int status, String localFile) {
        this.status = status;
        this.localFile = localFile;
        this.primaryKey = primaryKey;
    }


    @Override
    public String getLocalFile() {
        return localFile;
    }
    @Override
    public String getPrimaryKey() {
        return primaryKey;
    }
    @Override
    public int getStatus() {
        return status;
    }


    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as int, string, string; the Parcel constructor reads back in exactly this order,
        // and swapping either side would mix up the two strings.
        dest.writeInt(this.status);
        dest.writeString(this.localFile);
        dest.writeString(this.primaryKey);
    }

    protected DownloadRecord(Parcel in) {
        this.status = in.readInt();
        this.localFile = in.readString();
        this.primaryKey = in.readString();
    }

    public static final Creator<DownloadRecord> CREATOR = new Creator<DownloadRecord>() {
        @Override
        public DownloadRecord createFromParcel(Parcel source) {
            return new DownloadRecord(source);
        }

        @Override
        public DownloadRecord[] newArray(int size) {
            return new DownloadRecord[size];
        }
    };
}
