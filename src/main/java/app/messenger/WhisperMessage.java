/*
 * Parcelable copy of a WhisperDetailItem chat message, built from one item and converted back with
 * toWhisperDetailItem. writeToParcel and the Parcel constructor must write and read the fields in
 * exactly the same order and types, starting with the long timestamp. Any field added to one must
 * be added to the other at the same position. CREATOR rebuilds instances through that constructor.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;

public class WhisperMessage implements Parcelable {
    private String contactNumber;
    private String messageNo;
    private String sender;
    private String sendTime;
    private String readTime;
    private String memo;
    private String recipient;
    private String recipientContactNumber;
    private String messageReadTime;
    /**
     * The item constructor fills both this and uniqueId from getUnique_id.
     */
    private String messageId;
    private String name;
    private String me;
    private int isMe;
    private String uniqueId;
    private String time;
    private int status;
    private String localFile;
    private long timestamp;
    private String shortPlainMemo;
    private String plainTextMemo;
    private String memoWillShowHtml;
    private WhisperDetailItem.FileEntity file;

    /**
     * Copies every field the class holds from the item; null values stay null.
     */
    public WhisperMessage(WhisperDetailItem detailItem) {
        this.contactNumber = detailItem.getCn();
        this.messageNo = detailItem.getNo();
        this.sender = detailItem.getFrom();
        this.sendTime = detailItem.getSendtime();
        this.readTime = detailItem.getReadtime();
        this.memo = detailItem.getMemo();
        this.recipient = detailItem.getUto();
        this.recipientContactNumber = detailItem.getUcn();
        this.messageReadTime = detailItem.getMg_readtime();
        this.messageId = detailItem.getUnique_id();
        this.name = detailItem.getName();
        this.me = detailItem.getMe();
        this.isMe = detailItem.getIsme();
        this.uniqueId = detailItem.getUnique_id();
        this.time = detailItem.getTime();
        this.file = detailItem.getFile();
        this.status = detailItem.getStatus();
        this.localFile = detailItem.getLocalFile();
        this.timestamp = detailItem.getTimestamp();
        this.shortPlainMemo = detailItem.getShortPlainMemo();
        this.plainTextMemo = detailItem.getPlainTextMemo();
        this.memoWillShowHtml = detailItem.getMemoWillShowHtml();
    }


    /**
     * Builds a new item from the stored fields. The three memo variants shortPlainMemo,
     * plainTextMemo and memoWillShowHtml are not set on it, and messageId goes to setId while
     * uniqueId goes to setUnique_id.
     */
    public WhisperDetailItem toWhisperDetailItem() {
        WhisperDetailItem item = new WhisperDetailItem();
        item.setCn(this.contactNumber);
        item.setNo(this.messageNo);
        item.setFrom(this.sender);
        item.setSendtime(this.sendTime);
        item.setReadtime(this.readTime);
        item.setMemo(this.memo);
        item.setUto(this.recipient);
        item.setUcn(this.recipientContactNumber);
        item.setMg_readtime(this.messageReadTime);
        item.setId(this.messageId);
        item.setName(this.name);
        item.setMe(this.me);
        item.setIsme(this.isMe);
        item.setUnique_id(this.uniqueId);
        item.setTime(this.time);
        item.setFile(this.file);
        item.setStatus(this.status);
        item.setLocalFile(this.localFile);
        // The long is turned into its decimal string; for example, 42 becomes "42".
        item.setTimestamp(this.timestamp + "");
        return item;
    }

    public String getPlainTextMemo() {
        return plainTextMemo;
    }

    public String getMemo() {
        return memo;
    }

    public WhisperDetailItem.FileEntity getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    /**
     * This order is the wire format: timestamp first, then the strings, with the isMe and status
     * ints and the file parcelable at fixed positions. The Parcel constructor reads the same
     * sequence.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.timestamp);
        dest.writeString(this.contactNumber);
        dest.writeString(this.messageNo);
        dest.writeString(this.sender);
        dest.writeString(this.sendTime);
        dest.writeString(this.readTime);
        dest.writeString(this.memo);
        dest.writeString(this.recipient);
        dest.writeString(this.recipientContactNumber);
        dest.writeString(this.messageReadTime);
        dest.writeString(this.messageId);
        dest.writeString(this.name);
        dest.writeString(this.me);
        dest.writeInt(this.isMe);
        dest.writeString(this.uniqueId);
        dest.writeString(this.time);
        // A null file is written as well and comes back as null from readParcelable.
        dest.writeParcelable(this.file, flags);
        dest.writeInt(this.status);
        dest.writeString(this.localFile);
        dest.writeString(this.shortPlainMemo);
        dest.writeString(this.plainTextMemo);
        dest.writeString(this.memoWillShowHtml);
    }

    /**
     * Mirrors writeToParcel field for field; reading any value out of order shifts every value
     * after it.
     */
    protected WhisperMessage(Parcel in) {
        this.timestamp = in.readLong();
        this.contactNumber = in.readString();
        this.messageNo = in.readString();
        this.sender = in.readString();
        this.sendTime = in.readString();
        this.readTime = in.readString();
        this.memo = in.readString();
        this.recipient = in.readString();
        this.recipientContactNumber = in.readString();
        this.messageReadTime = in.readString();
        this.messageId = in.readString();
        this.name = in.readString();
        this.me = in.readString();
        this.isMe = in.readInt();
        this.uniqueId = in.readString();
        this.time = in.readString();
        // Passes the FileEntity class loader so the parcelable's class can be resolved during
        // unmarshalling.
        this.file = in.readParcelable(WhisperDetailItem.FileEntity.class.getClassLoader());
        this.status = in.readInt();
        this.localFile = in.readString();
        this.shortPlainMemo = in.readString();
        this.plainTextMemo = in.readString();
        this.memoWillShowHtml = in.readString();
    }

    public static final Parcelable.Creator<WhisperMessage> CREATOR = new Parcelable.Creator<WhisperMessage>() {
        @Override
        public WhisperMessage createFromParcel(Parcel source) {
            return new WhisperMessage(source);
        }

        @Override
        public WhisperMessage[] newArray(int size) {
            return new WhisperMessage[size];
        }
    };

    /**
     * 0 means no special objects, such as file descriptors, are flagged.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
