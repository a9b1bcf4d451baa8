/*
 * A mutable value object that carries one forwarded message between screens and the service. The
 * constructor fixes the target (room key, single-user key, title) and the emoticon. Setters add
 * the sender key, member keys, chat-kind flags, file details and text afterwards. The kinds of
 * target and content are not stored as a type; they are derived from which strings are empty, so
 * callers must set the fields that match the kind they mean.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * A message being forwarded: what it is (text with an optional emoticon, or a file with its
 * thumbnail) and where it goes (a room, one user, or users for a new room). It travels between
 * screens and the service as a Parcelable; the service keeps it per room until the room exists.
 */
public class MessageItem2 implements Parcelable {
    private String roomKey;
    private String targetUserKey;
    private String roomTitle;
    /**
     * Returned by getMessageText, getMessage and getEmojiKey. A null or empty value means no
     * emoticon for isEmoticon and hasEmojiImage.
     */
    private String emoticon;
    private String userKey;
    /**
     * getUserKeys, getMemberKeys and getTargets all return this same list. It is handed out
     * without a copy, so callers share it.
     */
    private ArrayList<String> userKeys;
    private boolean groupChat;
    private boolean broadcast;
    private boolean directChat;
    /**
     * A null or empty path marks a text message. Its extension decides isImage and isVideo.
     */
    private String filePath;
    private String thumbPath;
    private long fileSize;
    /**
     * Set only through setTitle and read by getBodyText, getEmoticonText, getCaption and
     * getNumber; getTitle returns roomTitle, not this field.
     */
    private String text;
    private String thumbnailUrl;

    /**
     * @param roomKey       the room to send to, or null
     * @param targetUserKey the single user to send to, or null
     * @param roomTitle     the name shown for the target
     * @param emoticon      the emoticon key sent with a text, or empty
     */
    public MessageItem2(String roomKey, String targetUserKey, String roomTitle, String emoticon) {
        this.roomKey = roomKey;
        this.targetUserKey = targetUserKey;
        this.roomTitle = roomTitle;
        this.emoticon = emoticon;
    }

    /**
     * Reads in writeToParcel's order. The three flags travel as single bytes, and any nonzero byte
     * means true.
     */
    protected MessageItem2(Parcel in) {
        roomKey = in.readString();
        targetUserKey = in.readString();
        roomTitle = in.readString();
        emoticon = in.readString();
        userKey = in.readString();
        // A list written as null comes back as null here, so a missing userKeys survives the round
        // trip.
        userKeys = in.createStringArrayList();
        groupChat = in.readByte() != 0;
        broadcast = in.readByte() != 0;
        directChat = in.readByte() != 0;
        filePath = in.readString();
        thumbPath = in.readString();
        fileSize = in.readLong();
        text = in.readString();
        thumbnailUrl = in.readString();
    }

    public static final Creator<MessageItem2> CREATOR = new Creator<MessageItem2>() {
        @Override
        public MessageItem2 createFromParcel(Parcel in) {
            return new MessageItem2(in);
        }

        @Override
        public MessageItem2[] newArray(int size) {
            return new MessageItem2[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order mirrors the Parcel constructor.
        dest.writeString(roomKey);
        dest.writeString(targetUserKey);
        dest.writeString(roomTitle);
        dest.writeString(emoticon);
        dest.writeString(userKey);
        dest.writeStringList(userKeys);
        dest.writeByte((byte) (groupChat ? 1 : 0));
        dest.writeByte((byte) (broadcast ? 1 : 0));
        dest.writeByte((byte) (directChat ? 1 : 0));
        dest.writeString(filePath);
        dest.writeString(thumbPath);
        dest.writeLong(fileSize);
        dest.writeString(text);
        dest.writeString(thumbnailUrl);
    }

    public String getRoomKey() {
        return roomKey;
    }

    public String getTargetUserKey() {
        return targetUserKey;
    }

    /** Sent to one user rather than to a room. */
    public boolean isUserTarget() {
        // TextUtils.isEmpty treats null and "" alike, so an empty key counts as no user target.
        return !TextUtils.isEmpty(targetUserKey);
    }

    /** Sent into a room chosen by its key (the forward looks the room up by that key). */
    public boolean isNewRoom() {
        // True whenever a room key is present. An item can carry both a room key and a user key,
        // and then both checks hold.
        return !TextUtils.isEmpty(roomKey);
    }

    public String getRoomTitle() {
        return roomTitle;
    }

    /** The heading of the forward dialog: the target's name. */
    public String getTitle() {
        return roomTitle;
    }

    /** The forwarded text. */
    public void setTitle(String text) {
        this.text = text;
    }

    public String getMessageText() {
        return emoticon;
    }

    public String getMessage() {
        return emoticon;
    }

    public String getBodyText() {
        return text;
    }

    public String getEmoticonText() {
        return text;
    }

    public String getCaption() {
        return text;
    }

    public String getNumber() {
        return text;
    }

    public String getEmojiKey() {
        return emoticon;
    }

    public boolean isEmoticon() {
        return !TextUtils.isEmpty(emoticon);
    }

    public boolean hasEmojiImage() {
        return !TextUtils.isEmpty(emoticon);
    }

    public boolean isTextMessage() {
        return TextUtils.isEmpty(filePath);
    }

    public String getUserKey() {
        return userKey;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    public ArrayList<String> getUserKeys() {
        return userKeys;
    }

    public ArrayList<String> getMemberKeys() {
        return userKeys;
    }

    public ArrayList<String> getTargets() {
        return userKeys;
    }

    public void setUserKeys(ArrayList<String> userKeys) {
        this.userKeys = userKeys;
    }

    /** Several members: the dialog shows their photos combined. */
    public boolean isCombined() {
        // A null list or a single key shows one photo; two or more keys are combined.
        return userKeys != null && userKeys.size() > 1;
    }

    public boolean isGroupChat() {
        return groupChat;
    }

    public void setGroupChat(boolean groupChat) {
        this.groupChat = groupChat;
    }

    public boolean isBroadcast() {
        return broadcast;
    }

    public void setBroadcast(boolean broadcast) {
        this.broadcast = broadcast;
    }

    public boolean isDirectChat() {
        return directChat;
    }

    public void setDirectChat(boolean directChat) {
        this.directChat = directChat;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    /** What the dialog previews: the thumbnail when there is one, else the file. */
    public String getMediaPath() {
        // An empty thumbnail falls back to filePath, which is itself null for a text message.
        return TextUtils.isEmpty(thumbPath) ? filePath : thumbPath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public boolean isImage() {
        // Decided from the file name alone, not from the content.
        return hasExtension("jpg", "jpeg", "png", "gif", "bmp", "webp", "heic");
    }

    public boolean isVideo() {
        return hasExtension("mp4", "3gp", "mov", "avi", "mkv", "webm");
    }

    private boolean hasExtension(String... extensions) {
        if (TextUtils.isEmpty(filePath)) return false;
        // Uses the last dot, so "clip.final.mp4" yields "mp4". A name with no dot, or ending in a
        // dot, matches nothing.
        int dot = filePath.lastIndexOf('.');
        if (dot < 0) return false;
        // The English locale makes upper-case names such as "IMG.JPG" lower to "jpg" whatever the
        // device's locale is.
        String ext = filePath.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        for (String e : extensions) {
            if (e.equals(ext)) return true;
        }
        return false;
    }
}
