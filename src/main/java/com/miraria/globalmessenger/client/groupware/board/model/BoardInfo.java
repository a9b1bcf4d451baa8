/*
 * Carries the header data of one board post (author key, registration time, kind, item key,
 * comment count and body) and parcels it between components. Setting the body also derives a
 * shortened copy capped at 500 characters. Numbers kept as strings are converted only when read.
 */
package com.miraria.globalmessenger.client.groupware.board.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class BoardInfo implements Parcelable {
    private String userKey;
    private String regTime;
    private String kind;
    private String itemKey;
    private String commentCount;
    private String bodyContent;
    private String bodyContentShort;
    private String cn;

    public BoardInfo() {
    }

    /**
     * Copies author, kind, item key, comment count and body into a new instance but sets regTime
     * to "", so getRegTimeMilliseconds on the copy falls back to the current time. cn is not
     * copied, and bodyContentShort is rebuilt through setBodyContent.
     */
    public BoardInfo cloneBoardWithoutTime() {
        BoardInfo info = new BoardInfo();
        info.setUserKey(this.userKey);
        info.setRegTime("");
        info.setKind(this.kind);
        info.setItemKey(this.itemKey);
        info.setCommentCount(this.commentCount);
        info.setBodyContent(this.bodyContent);
        return info;
    }

    public String getBodyContent() {
        return bodyContent;
    }

    public String getBodyContentShort() {
        return bodyContentShort;
    }


    public String getCn() {
        return cn;
    }

    /**
     * A null or empty count gives 0. Otherwise the string is parsed as an int, so a non-numeric
     * value such as "3a" throws NumberFormatException to the caller.
     */
    public int getCommentCount() {
        if (TextUtils.isEmpty(commentCount)) {
            return 0;
        } else {
            return Integer.parseInt(commentCount);
        }
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getKind() {
        return kind;
    }

    public String getRegTime() {
        return regTime;
    }

    /**
     * Uses the same seconds-to-milliseconds conversion as BoardComment ("1700" gives 1700000) and
     * returns the current time when parsing fails.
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

    /**
     * Requires only that itemKey and userKey are non-empty; no other field is checked.
     */
    public boolean isValidBoardInfo() {
        return (!TextUtils.isEmpty(itemKey) && !TextUtils.isEmpty(userKey));
    }


    /**
     * A 750-character body keeps its first 500 characters in bodyContentShort and the full text in
     * bodyContent. A body of 500 characters or fewer, or a null one, is stored unchanged in both
     * fields.
     */
    public void setBodyContent(String bodyContent) {
        if (!TextUtils.isEmpty(bodyContent) && bodyContent.length() > 500) {
            this.bodyContentShort = bodyContent.substring(0, 500);
        } else {
            this.bodyContentShort = bodyContent;
        }
        this.bodyContent = bodyContent;
    }

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setCommentCount(String commentCount) {
        this.commentCount = commentCount;
    }

    public void setItemKey(String itemKey) {
        this.itemKey = itemKey;
    }

    public void setKind(String kind) {
        this.kind = kind;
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
     * Eight strings are written in a fixed order that the Parcel constructor must match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.userKey);
        dest.writeString(this.regTime);
        dest.writeString(this.kind);
        dest.writeString(this.itemKey);
        dest.writeString(this.commentCount);
        dest.writeString(this.bodyContent);
        dest.writeString(this.bodyContentShort);
        dest.writeString(this.cn);
    }

    protected BoardInfo(Parcel in) {
        this.userKey = in.readString();
        this.regTime = in.readString();
        this.kind = in.readString();
        this.itemKey = in.readString();
        this.commentCount = in.readString();
        this.bodyContent = in.readString();
        this.bodyContentShort = in.readString();
        this.cn = in.readString();
    }

    public static final Creator<BoardInfo> CREATOR = new Creator<BoardInfo>() {
        @Override
        public BoardInfo createFromParcel(Parcel source) {
            return new BoardInfo(source);
        }

        @Override
        public BoardInfo[] newArray(int size) {
            return new BoardInfo[size];
        }
    };
}
