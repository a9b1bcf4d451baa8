/*
 * Parcelable snapshot of a Message2 record for one room, built once from the message and its
 * optional file, then read through getters. Several fields take values from differently named
 * message accessors, so the constructor is the reference for what each field holds. writeToParcel
 * and the Parcel constructor must keep the same field order, and isComplete checks the local file
 * against the stored size.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.Message2;

import java.io.File;

public class RoomInfo implements Parcelable{
    private long id;
    private String key;
    private String title;
    private String thumbnailUrl;
    private boolean enabled;
    private String filePath;
    private String thumbPath;
    private String mimeType;
    private long timestamp;
    private int type;
    private long fileSize;
    private boolean downloaded;
    private String previewText;
    private String ownerName;
    private String extra;
    private String displayName;

    /**
     * Copies message fields; downloaded is true only for message type 1. When the message has a
     * file, its size, cloud-disk flag, path and name replace the defaults, and the file name goes
     * to both title and thumbPath.
     */
    public RoomInfo(Message2 data, String roomKey) {
        this.downloaded = data.getType() == 1;
        this.id = data.getMessageId();
        this.key = roomKey;
        this.title = data.getBody();

        this.thumbnailUrl = data.getEmoticon();
        this.mimeType = data.getNumber();
        this.timestamp = data.getCreateDate();
        this.type = data.getType();
        this.previewText = data.getClientId();
        this.extra = data.getUserKey();

        // Without a file, fileSize stays 0, enabled stays false and filePath stays null, so
        // isComplete returns false.
        if (data.getFile() != null) {
            this.fileSize = data.getFile().getFileSize();
            this.enabled = data.getFile().isSupportCloudDisk();
            this.title = data.getFile().getFileName();
            this.filePath = data.getFile().getFilePath();
            this.thumbPath = data.getFile().getFileName();
        }

        this.ownerName = data.getThumbnailUrl();

        this.displayName = data.getBookmarkKey();
        // Falls back to the message number when getBookmarkKey is null or empty.
        if (TextUtils.isEmpty(displayName)) {
            displayName = data.getNumber();
        }
    }

    public String getTitle() {
        return title;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getExtra() {
        return extra;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getKey() {
        return key;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public String getPreviewText() {
        return previewText;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    /**
     * True only when filePath is non-empty, the file exists and its length equals fileSize; for
     * example, a 1024-byte file with fileSize 1000 gives false.
     */
    public boolean isComplete() {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }

        File file = new File(filePath);
        if (file.exists()) {
            return file.length() == fileSize;
        }

        return false;
    }

    /**
     * No file descriptors or special objects are written, so the flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in a fixed order that the Parcel constructor reads back one for one, with
     * booleans as single bytes of 1 or 0. displayName is written before extra, so both sides must
     * change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.key);
        dest.writeString(this.title);
        dest.writeString(this.thumbnailUrl);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeString(this.filePath);
        dest.writeString(this.thumbPath);
        dest.writeString(this.mimeType);
        dest.writeLong(this.timestamp);
        dest.writeInt(this.type);
        dest.writeLong(this.fileSize);
        dest.writeByte(this.downloaded ? (byte) 1 : (byte) 0);
        dest.writeString(this.previewText);
        dest.writeString(this.ownerName);
        dest.writeString(this.displayName);
        dest.writeString(this.extra);
    }

    /**
     * Reads in exactly the order writeToParcel writes; any nonzero byte becomes true.
     */
    protected RoomInfo(Parcel in) {
        this.id = in.readLong();
        this.key = in.readString();
        this.title = in.readString();
        this.thumbnailUrl = in.readString();
        this.enabled = in.readByte() != 0;
        this.filePath = in.readString();
        this.thumbPath = in.readString();
        this.mimeType = in.readString();
        this.timestamp = in.readLong();
        this.type = in.readInt();
        this.fileSize = in.readLong();
        this.downloaded = in.readByte() != 0;
        this.previewText = in.readString();
        this.ownerName = in.readString();
        this.displayName = in.readString();
        this.extra = in.readString();
    }

    /**
     * Lets the platform rebuild instances from a parcel and create typed arrays.
     */
    public static final Parcelable.Creator<RoomInfo> CREATOR = new Parcelable.Creator<RoomInfo>() {
        @Override
        public RoomInfo createFromParcel(Parcel source) {
            return new RoomInfo(source);
        }

        @Override
        public RoomInfo[] newArray(int size) {
            return new RoomInfo[size];
        }
    };
}
