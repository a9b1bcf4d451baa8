/*
 * Describes one entry in the chat-history list, keeping the server's fields as strings and
 * converting them on read: msg is URL-decoded, and time and timestamp are parsed through
 * TimeUtils. It is Parcelable so entries can be passed between Android components. The parcel
 * constructor reads eight strings and one string list in exactly the order writeToParcel writes
 * them, so any change to one must be mirrored in the other.
 */
package com.miraria.globalmessenger.model.history;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miraria.globalmessenger.util.TimeUtils;

import java.net.URLDecoder;
import java.util.List;

public class HistoryItem implements Parcelable {
    /**
     * Recreates entries through the protected parcel constructor; newArray only allocates the
     * typed array.
     */
    public static final Parcelable.Creator<HistoryItem> CREATOR = new Parcelable.Creator<HistoryItem>() {
        @Override
        public HistoryItem createFromParcel(Parcel in) {
            return new HistoryItem(in);
        }

        @Override
        public HistoryItem[] newArray(int size) {
            return new HistoryItem[size];
        }
    };

    private String uuid;
    private String time;
    private String userkey;
    private String name;
    private String timestamp;
    private String datetime;
    private String roomkey;
    private String msg;
    /**
     * Written and read as a string list, so a null list comes back from the parcel as null.
     */
    private List<String> roomone;

    protected HistoryItem(Parcel in) {
        uuid = in.readString();
        time = in.readString();
        userkey = in.readString();
        name = in.readString();
        timestamp = in.readString();
        datetime = in.readString();
        roomkey = in.readString();
        msg = in.readString();
        roomone = in.createStringArrayList();
    }

    public String getDatetime() {
        return datetime;
    }

    public String getMsg() {
        String tmp = msg;
        if (!TextUtils.isEmpty(tmp)) {
            try {
                // Decodes percent escapes as UTF-8, e.g. "hi%21" becomes "hi!". A malformed escape
                // returns the stored text unchanged, and a null or empty msg skips decoding.
                tmp = URLDecoder.decode(tmp, "UTF-8");
            } catch (Exception e) {

            }
        }
        return tmp;
    }

    public Object getName() {
        return name;
    }

    public String getRoomkey() {
        return roomkey;
    }

    public List<String> getRoomone() {
        return roomone;
    }

    public long getTime() {
        // time and timestamp are separate server strings, each parsed on its own; datetime is
        // returned raw.
        return TimeUtils.parseTimestamp(time);
    }

    public long getTimestamp() {
        return TimeUtils.parseTimestamp(timestamp);
    }

    public String getUserkey() {
        return userkey;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here must match the parcel constructor exactly, since a Parcel is read
        // by position, not by name.
        parcel.writeString(uuid);
        parcel.writeString(time);
        parcel.writeString(userkey);
        parcel.writeString(name);
        parcel.writeString(timestamp);
        parcel.writeString(datetime);
        parcel.writeString(roomkey);
        parcel.writeString(msg);
        parcel.writeStringList(roomone);
    }
}
