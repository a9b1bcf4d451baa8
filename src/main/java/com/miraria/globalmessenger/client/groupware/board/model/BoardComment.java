/*
 * One comment on a board post, holding its keys, a registration time and the text, all as strings,
 * and passed between components as a Parcelable whose read order mirrors its write order.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

import android.os.Parcel;
import android.os.Parcelable;

public class BoardComment implements Parcelable {
    private String boardKey;
    private String userKey;
    private String commentKey;
    private String regTime;
    private String contentBody;

    public BoardComment() {
    }

    public String getBoardKey() {
        return boardKey;
    }

    public String getCommentKey() {
        return commentKey;
    }

    public String getContentBody() {
        return contentBody;
    }

    public String getRegTime() {
        return regTime;
    }

    /**
     * Treats regTime as whole seconds and multiplies by 1000, so "1700" becomes 1700000. When
     * regTime is null, empty or not a number, parsing throws, and the current clock time is
     * returned instead. Callers never see an exception but cannot tell a fallback from a stored
     * time.
     */
    public long getRegTimeMilliseconds() {
        try {
            return Long.parseLong(regTime) * 1000;
        } catch (Exception ex) {
            return System.currentTimeMillis();
        }
    }

    public String getUserKey() {
        return userKey;
    }

    public void setBoardKey(String boardKey) {
        this.boardKey = boardKey;
    }

    public void setCommentKey(String commentKey) {
        this.commentKey = commentKey;
    }

    public void setContentBody(String contentBody) {
        this.contentBody = contentBody;
    }

    public void setRegTime(String regTime) {
        this.regTime = regTime;
    }

    public void setUserKey(String userKey) {
        this.userKey = userKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Five strings in a fixed order. The Parcel constructor reads them in the same order, so a new
     * field must go at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.boardKey);
        dest.writeString(this.userKey);
        dest.writeString(this.commentKey);
        dest.writeString(this.regTime);
        dest.writeString(this.contentBody);
    }

    protected BoardComment(Parcel in) {
        this.boardKey = in.readString();
        this.userKey = in.readString();
        this.commentKey = in.readString();
        this.regTime = in.readString();
        this.contentBody = in.readString();
    }

    public static final Creator<BoardComment> CREATOR = new Creator<BoardComment>() {
        @Override
        public BoardComment createFromParcel(Parcel source) {
            return new BoardComment(source);
        }

        @Override
        public BoardComment[] newArray(int size) {
            return new BoardComment[size];
        }
    };
}
