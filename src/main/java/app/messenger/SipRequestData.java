/*
 * Parcelable record of eleven fields, read both through plain getters and through many alias
 * accessors used by call-handling code. writeToParcel and the Parcel constructor must keep the
 * same field order. The convenience constructors all chain into the eight-argument one, filling
 * empty strings and zeros for what they omit. Several aliases read or write the same field, so
 * setting one changes what the others return.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

public class SipRequestData implements Parcelable {
    /**
     * Rebuilds instances through the protected Parcel constructor, while newArray only allocates
     * the typed array.
     */
    public static final Parcelable.Creator<SipRequestData> CREATOR = new Parcelable.Creator<SipRequestData>() {
        @Override
        public SipRequestData createFromParcel(Parcel in) {
            return new SipRequestData(in);
        }

        @Override
        public SipRequestData[] newArray(int size) {
            return new SipRequestData[size];
        }
    };
    private int count;
    private boolean favorite;
    private String hash;
    private long length;
    private String name;
    private String path;
    private boolean selected;
    private long timestamp;
    private String type;
    private String url;
    /** The call event came from a push message rather than from the SIP stack. */
    private boolean fromPush;

    /**
     * Leaves every string null, every number zero and every flag false.
     */
    public SipRequestData() {
    }

    public SipRequestData(String name, String path, String type, int count, String url, long timestamp, String hash, boolean favorite) {
        this.name = name;
        this.path = path;
        this.type = type;
        this.count = count;
        this.url = url;
        this.timestamp = timestamp;
        this.hash = hash;
        this.favorite = favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getPath() {
        return this.path;
    }

    public String getUrl() {
        return this.url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getLength() {
        return this.length;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getHash() {
        return this.hash;
    }

    public String getType() {
        return this.type;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public String getName() {
        return this.name;
    }

    public int getCount() {
        return this.count;
    }

    public boolean isSelected() {
        return this.selected;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order is name, path, type, count, url, timestamp, hash, favorite, selected, length,
     * fromPush, with each boolean written as one byte (1 or 0). Any change here needs the same
     * change in the Parcel constructor, or every later field is read misaligned.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.name);
        dest.writeString(this.path);
        dest.writeString(this.type);
        dest.writeInt(this.count);
        dest.writeString(this.url);
        dest.writeLong(this.timestamp);
        dest.writeString(this.hash);
        dest.writeByte(this.favorite ? (byte) 1 : 0);
        dest.writeByte(this.selected ? (byte) 1 : 0);
        dest.writeLong(this.length);
        dest.writeByte(this.fromPush ? (byte) 1 : 0);
    }

    public SipRequestData(String name, String path, String type) {
        // The chain goes to count 0, then url "", timestamp 0, hash "" and favorite false. No
        // constructor sets selected, length or fromPush, so they keep their defaults.
        this(name, path, type, false);
    }

    public SipRequestData(String name, String path, String type, boolean favorite) {
        this(name, path, type, 0, favorite);
    }

    public SipRequestData(String name, String path, String type, int count) {
        this(name, path, type, count, false);
    }

    public SipRequestData(String name, String path, String type, int count, boolean favorite) {
        this(name, path, type, count, "", 0, "", favorite);
    }

    /**
     * Sets path and type to empty strings, count and timestamp to 0, and hash to "".
     */
    public SipRequestData(String name, String url, boolean favorite) {
        this(name, "", "", 0, url, 0, "", favorite);
    }


    /**
     * Reads fields in exactly the writeToParcel order, and any nonzero byte counts as true.
     */
    protected SipRequestData(Parcel in) {
        this.name = in.readString();
        this.path = in.readString();
        this.type = in.readString();
        this.count = in.readInt();
        this.url = in.readString();
        this.timestamp = in.readLong();
        this.hash = in.readString();
        this.favorite = in.readByte() != (byte) 0;
        this.selected = in.readByte() != (byte) 0;
        this.length = in.readLong();
        this.fromPush = in.readByte() != (byte) 0;
    }

    public boolean isFromPush() {
        return fromPush;
    }

    public void setFromPush(boolean fromPush) {
        this.fromPush = fromPush;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Writes name, so getFromUserKey, getUserKey, getKey, getFromKey, getFromName and getMyUserKey
     * all return the new value.
     */
    public void setName(String localFile) {
        this.name = localFile;
    }

    public void setLength(long length) {
        this.length = length;
    }

    /*
     * The SIP code reads and writes the call data under its own names. The stored fields keep the
     * parcel layout: name is the first party's user key, path the second party's (the call's
     * target), type the SIP key of the call, count the call state or result, url the message
     * room, hash the group SIP number, favorite the video flag, selected the missed-call flag, length the
     * duration and timestamp the time of the call. A group call's answer (SipCallHandler2) reaches
     * its caller's screen, which reads its own key, the SIP key it dials and the room: the caller's
     * key is kept as the own key, the number to dial as the SIP key, the group number as the room.
     */
    public String getFromUserKey() {
        return name;
    }

    public void setFromUserKey(String fromUserKey) {
        this.name = fromUserKey;
    }

    public String getUserKey() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getFromKey() {
        return name;
    }

    public String getFromName() {
        return name;
    }

    public String getToKey() {
        return path;
    }

    public String getMyUserKey() {
        return name;
    }

    public String getSipKey() {
        return type;
    }

    public void setSipKey(String sipKey) {
        this.type = sipKey;
    }

    public String getSipTarget() {
        return type;
    }

    public String getCallId() {
        return type;
    }

    public String getNumber() {
        return type;
    }

    public String getSipNumber() {
        return type;
    }

    public int getResult() {
        return count;
    }

    public void setResult(int result) {
        this.count = result;
    }

    public int getState() {
        return count;
    }

    public int getSipType() {
        return count;
    }

    public String getMsgRoomKey() {
        return url;
    }

    public void setMsgRoomKey(String msgRoomKey) {
        this.url = msgRoomKey;
    }

    public String getRoomKey() {
        return url;
    }

    public void setRoomKey(String roomKey) {
        this.url = roomKey;
    }

    /**
     * Reads hash, while setGroupSipNumber stores into url, so a value set there comes back through
     * getRoomKey and getMsgRoomKey.
     */
    public String getGroupSipNumber() {
        return hash;
    }

    /**
     * Writes url, the same field as setRoomKey and setMsgRoomKey, so it replaces any room key
     * already set.
     */
    public void setGroupSipNumber(String groupSipNumber) {
        this.url = groupSipNumber;
    }

    /**
     * Reads path, while setTargetNumber stores into type, so a value set there comes back through
     * getSipKey, getCallId, getNumber and the other type aliases.
     */
    public String getTargetNumber() {
        return path;
    }

    public void setTargetNumber(String targetNumber) {
        this.type = targetNumber;
    }

    public String getFileKey() {
        return hash;
    }

    public String getSessionKey() {
        return hash;
    }

    public boolean isVideoCall() {
        return favorite;
    }

    public void setVideoCall(boolean videoCall) {
        this.favorite = videoCall;
    }

    /**
     * Returns the favorite flag, the same value as isVideoCall.
     */
    public boolean getSubject() {
        return favorite;
    }

    /**
     * selected is set only by setSelected or by unparcelling.
     */
    public boolean isMissedCall() {
        return selected;
    }

    public long getSize() {
        return length;
    }

    public long getDuration() {
        return length;
    }

    public long getTime() {
        return timestamp;
    }

    /**
     * getExtra and setExtraInfo share path with getToKey and getTargetNumber.
     */
    public String getExtra() {
        return path;
    }

    public void setExtraInfo(String extraInfo) {
        this.path = extraInfo;
    }
}
