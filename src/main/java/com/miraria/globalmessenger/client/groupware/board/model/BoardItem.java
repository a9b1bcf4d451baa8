/*
 * Bundles one post's BoardInfo with its file keys, comments and attachments, and parcels the whole
 * group, nesting each child through its own CREATOR. File keys arrive as one pipe-separated string
 * and are split into a list.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

public class BoardItem implements Parcelable {
    private BoardInfo boardInfo;
    private ArrayList<String> fileKeys;
    private ArrayList<BoardComment> commentList;
    private ArrayList<BoardAttachment> attachmentList;

    /**
     * Starts with an empty BoardInfo and empty comment and attachment lists, so callers can add to
     * them at once. fileKeys stays null until setFileKeys is called.
     */
    public BoardItem() {
        boardInfo = new BoardInfo();
        commentList = new ArrayList<>();
        attachmentList = new ArrayList<>();
    }

    public ArrayList<BoardAttachment> getAttachmentList() {
        return attachmentList;
    }

    public BoardInfo getBoardInfo() {
        return boardInfo;
    }

    public ArrayList<BoardComment> getCommentList() {
        return commentList;
    }

    public ArrayList<String> getFileKeys() {
        return fileKeys;
    }

    public void setAttachmentList(ArrayList<BoardAttachment> attachmentList) {
        this.attachmentList = attachmentList;
    }

    public void setBoardInfo(BoardInfo boardInfo) {
        this.boardInfo = boardInfo;
    }

    public void setCommentList(ArrayList<BoardComment> commentList) {
        this.commentList = commentList;
    }

    /**
     * Always replaces the list with a new one, so null or empty input yields an empty list. The
     * pipe is escaped because split takes a regular expression. Empty pieces are dropped, so
     * "a||b|" gives [a, b].
     */
    public void setFileKeys(String fileKeys) {
        this.fileKeys = new ArrayList<>();
        if (!TextUtils.isEmpty(fileKeys)) {
            String[] arr = fileKeys.split("\\|");
            if (arr.length > 0) {
                for (String key : arr) {
                    if (!TextUtils.isEmpty(key)) {
                        this.fileKeys.add(key);
                    }

                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order boardInfo, fileKeys, comments, attachments must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.boardInfo, flags);
        dest.writeStringList(this.fileKeys);
        dest.writeTypedList(this.commentList);
        dest.writeTypedList(this.attachmentList);
    }

    /**
     * Rebuilds the typed lists with the BoardComment and BoardAttachment CREATORs, reading in the
     * same order they were written.
     */
    protected BoardItem(Parcel in) {
        this.boardInfo = in.readParcelable(BoardInfo.class.getClassLoader());
        this.fileKeys = in.createStringArrayList();
        this.commentList = in.createTypedArrayList(BoardComment.CREATOR);
        this.attachmentList = in.createTypedArrayList(BoardAttachment.CREATOR);
    }

    public static final Creator<BoardItem> CREATOR = new Creator<BoardItem>() {
        @Override
        public BoardItem createFromParcel(Parcel source) {
            return new BoardItem(source);
        }

        @Override
        public BoardItem[] newArray(int size) {
            return new BoardItem[size];
        }
    };
}
