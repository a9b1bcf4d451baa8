/*
 * A Parcelable value for the chat's media picker. It is either one media-store entry with its id,
 * paths, bucket, description and type, or the action tile built from a drawable id. Identity
 * follows the file path and falls back to the drawable id for tiles, so lists and sets treat two
 * entries with the same path as one item. The parcel round trip writes and reads all seven fields
 * in one fixed order.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One photo or video of the device's media store as the chat's media picker lists it, or (made with
 * a drawable id) the picker's camera/choose tile.
 */
public class MediaItem implements Parcelable {
    private String id;
    private String path;
    private String thumbnailPath;
    private String bucketName;
    private String description;
    private int type;
    private int resId;

    /**
     * Empty item that the setters fill; path stays null and resId stays 0 until set.
     */
    public MediaItem() {
    }

    /** The tile that opens the camera or the chooser, shown with the given drawable. */
    public MediaItem(int resId) {
        this.resId = resId;
    }

    /**
     * Reads the fields in the order writeToParcel writes them. Changing one order without the
     * other shifts every later field.
     */
    protected MediaItem(Parcel in) {
        id = in.readString();
        path = in.readString();
        thumbnailPath = in.readString();
        bucketName = in.readString();
        description = in.readString();
        type = in.readInt();
        resId = in.readInt();
    }

    public static final Creator<MediaItem> CREATOR = new Creator<MediaItem>() {
        @Override
        public MediaItem createFromParcel(Parcel in) {
            return new MediaItem(in);
        }

        @Override
        public MediaItem[] newArray(int size) {
            return new MediaItem[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Forwards to setId; setFilePath and setMediaType forward in the same way.
     */
    public void setMediaId(String id) {
        setId(id);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setFilePath(String path) {
        setPath(path);
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setMediaType(int type) {
        setType(type);
    }

    public int getResId() {
        return resId;
    }

    /** True for the camera/choose tile, which has a drawable and no file. */
    public boolean isActionTile() {
        // An item with a path counts as a file even when resId is set. A default item, with resId
        // 0 and no path, is not a tile either.
        return resId != 0 && path == null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaItem)) {
            return false;
        }
        MediaItem other = (MediaItem) o;
        // When this item has a path, only the paths are compared, and ids, types and resIds are
        // ignored. Without a path, both paths must be null and the resIds must match, so two tiles
        // with the same drawable are equal.
        return path != null ? path.equals(other.path) : other.path == null && resId == other.resId;
    }

    @Override
    public int hashCode() {
        // Matches equals: files hash by their path, and tiles use the resId itself.
        return path != null ? path.hashCode() : resId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor.
        dest.writeString(id);
        dest.writeString(path);
        dest.writeString(thumbnailPath);
        dest.writeString(bucketName);
        dest.writeString(description);
        dest.writeInt(type);
        dest.writeInt(resId);
    }
}
