/*
 * Holds one file attached to a board post, built either from a local path or field by field, and
 * passed between Android components as a Parcelable. The path constructor fills the name and size
 * from the file on disk. Setters later add the file key, download path, Base64 text, image bytes,
 * dimensions and the owning BoardInfo. Status and progress percent are plain ints read and written
 * through the AudioStatusEvent methods. Equality rests only on filePath, and the Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.File;

import app.messenger.AudioStatusEvent;

public class BoardAttachment implements Parcelable, AudioStatusEvent {
    private String fileKey;
    private String fileName;
    private String fileSize;
    private String filePath;
    private String filePathDownload;
    private String fileBase64;
    private byte[] imageByteArray;
    private boolean isPhoto;
    /**
     * Set through setParent and written into the parcel with the attachment, so each unparcelled
     * attachment gets its own new BoardInfo instance.
     */
    private BoardInfo parent;
    private int width, height;
    private int status;
    private int processPercent;

    /**
     * The name and length are read once, at construction, and later changes on disk are not picked
     * up. File.length() gives 0 for a path that does not exist, so a missing file yields fileSize
     * "0", while a 2048-byte file yields "2048".
     */
    public BoardAttachment(String localPath, boolean isPhoto) {
        this.filePath = localPath;
        File f = new File(localPath);
        this.fileName = f.getName();
        this.fileSize = f.length() + "";
        this.isPhoto = isPhoto;
    }

    @Override
    public String getLocalFile() {
        return null;
    }

    public void setLocalFile(String localFile) {

    }

    @Override
    public String getPrimaryKey() {
        return null;
    }

    /**
     * Two attachments are equal when their filePath values match, including when both are null.
     * Every other field, such as fileKey, isPhoto or status, is ignored: two objects built from
     * "/sdcard/a.jpg" are equal even if only one has a fileKey set.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BoardAttachment) {
            BoardAttachment at = ((BoardAttachment) obj);
            if (at == this) return true;
            return (!TextUtils.isEmpty(at.filePath) && at.filePath.equals(filePath)) || (at.filePath == null && filePath == null) || (at.filePath != null && at.filePath.equals(filePath));
        }
        return false;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int downloadStatus) {
        status = downloadStatus;
    }

    public String getFileKey() {
        return fileKey;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public String getFilePathDownload() {
        return filePathDownload;
    }

    public void setFileKey(String downloadPath) {
        this.fileKey = downloadPath;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }


    public void setFilePathDownload(String filePathDownload) {
        this.filePathDownload = filePathDownload;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public boolean isPhoto() {
        return isPhoto;
    }

    public int getProcessPercent() {
        return processPercent;
    }

    public void setProcessPercent(int processPercent) {
        this.processPercent = processPercent;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {

        return width;
    }

    public int getHeight() {
        return height;
    }


    public void setParent(BoardInfo parent) {
        this.parent = parent;
    }

    public BoardInfo getParent() {
        return parent;
    }

    public String getFileBase64() {
        return fileBase64;
    }

    public void setFileBase64(String fileBase64) {
        this.fileBase64 = fileBase64;
    }


    public byte[] getImageByteArray() {
        return imageByteArray;
    }

    public void setImageByteArray(byte[] imageByteArray) {
        this.imageByteArray = imageByteArray;
    }

    public void setPhoto(boolean photo) {
        isPhoto = photo;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes thirteen values in a fixed order. isPhoto becomes a byte 1 or 0, and parent is nested
     * through its own writeToParcel. A new field must be added at the same position here and in
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.fileKey);
        dest.writeString(this.fileName);
        dest.writeString(this.fileSize);
        dest.writeString(this.filePath);
        dest.writeString(this.filePathDownload);
        dest.writeString(this.fileBase64);
        dest.writeByteArray(this.imageByteArray);
        dest.writeByte(this.isPhoto ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.parent, flags);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeInt(this.status);
        dest.writeInt(this.processPercent);
    }

    /**
     * Leaves every field at its default (null strings and arrays, zero ints, false isPhoto) for
     * building an attachment through setters.
     */
    public BoardAttachment() {
    }

    /**
     * Mirrors the write order exactly, since a Parcel holds no field names. Any non-zero byte is
     * read back as true for isPhoto. The parent is read with BoardInfo's class loader so its
     * CREATOR can be found.
     */
    protected BoardAttachment(Parcel in) {
        this.fileKey = in.readString();
        this.fileName = in.readString();
        this.fileSize = in.readString();
        this.filePath = in.readString();
        this.filePathDownload = in.readString();
        this.fileBase64 = in.readString();
        this.imageByteArray = in.createByteArray();
        this.isPhoto = in.readByte() != 0;
        this.parent = in.readParcelable(BoardInfo.class.getClassLoader());
        this.width = in.readInt();
        this.height = in.readInt();
        this.status = in.readInt();
        this.processPercent = in.readInt();
    }

    /**
     * Android's Parcel API looks up this static factory to rebuild single instances and arrays;
     * BoardItem also passes it to createTypedArrayList.
     */
    public static final Creator<BoardAttachment> CREATOR = new Creator<BoardAttachment>() {
        @Override
        public BoardAttachment createFromParcel(Parcel source) {
            return new BoardAttachment(source);
        }

        @Override
        public BoardAttachment[] newArray(int size) {
            return new BoardAttachment[size];
        }
    };
}
