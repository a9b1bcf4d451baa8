/*
 * Describes a forwarded attachment that is identified by a number and server-side fields instead
 * of a local file, so it passes null as the File to AttachmentFile. getFileName is overridden to
 * return the stored name, and the size is kept as a string read through getStrFileSize. As a
 * Parcelable, it writes the inherited key first, and the Parcel constructor reads that key first
 * to hand it to super, so both sides must keep the same field order.
 */
package com.miraria.globalmessenger.model.whisper;

import android.os.Parcel;
import android.os.Parcelable;

public class AttachmentForward extends AttachmentFile implements Parcelable {
    private String fileName;
    private String fileNo;
    private String fileCn;
    private boolean remote;
    private String fileSize;
    private String userNo;

    public AttachmentForward(String key, String fileName, String fileNo, String fileCn, boolean remote, String fileSize, String userNo) {
        // No File is given, so getFile returns null and the type defaults to TYPE_FILE_NORMAL.
        super(key, null);
        this.fileName = fileName;
        this.fileNo = fileNo;
        this.fileCn = fileCn;
        this.remote = remote;
        this.fileSize = fileSize;
        this.userNo = userNo;
    }

    public String getFileCn() {
        return fileCn;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    public String getFileNo() {
        return fileNo;
    }

    public String getStrFileSize() {
        return fileSize;
    }

    public String getUserNo() {
        return userNo;
    }

    public boolean isRemote() {
        return remote;
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(getKey());
        parcel.writeString(fileName);
        parcel.writeString(fileNo);
        parcel.writeString(fileCn);
        // remote is stored as one byte, 1 for true and 0 for false, and read back as true for any
        // non-zero byte.
        parcel.writeByte(remote ? (byte) 1 : 0);
        parcel.writeString(fileSize);
        parcel.writeString(userNo);
    }
    public AttachmentForward(Parcel source) {
        // The key is read first because it is the first value written, and super() must run before
        // any other statement.
        super(source.readString(), null);
        fileName = source.readString();
        fileNo = source.readString();
        fileCn = source.readString();
        remote = source.readByte() != 0;
        fileSize = source.readString();
        userNo = source.readString();
    }
    public static final Creator<AttachmentForward> CREATOR = new Creator<AttachmentForward>() {
        @Override
        public AttachmentForward createFromParcel(Parcel parcel) {
            return new AttachmentForward(parcel);
        }

        @Override
        public AttachmentForward[] newArray(int i) {
            return new AttachmentForward[i];
        }
    };
}
