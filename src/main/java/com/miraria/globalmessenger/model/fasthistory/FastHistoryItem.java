/*
 * Describes one room in the fast chat-history list, kept as the raw strings the server sent, and
 * passes it between Android components as a Parcelable. The comma-separated USERS string is split
 * lazily into listUserInRoom on the first getUSERS call, and that cached list also travels in the
 * parcel. The parcel constructor and writeToParcel must keep the same order: seven strings, then
 * the string list.
 */
package com.miraria.globalmessenger.model.fasthistory;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miraria.globalmessenger.util.TimeUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class FastHistoryItem implements Parcelable {
    private String CHATTYPE; //Chat type
    private String ALIAS; //Alias name
    /**
     * Cache of USERS split on commas; null until getUSERS builds it or a parcel restores it.
     */
    List<String> listUserInRoom ;
    private String ROOMKEY; //Chat room key
    private String USERS; //Participation list
    private String SEARCH_MESSAGE_TIME; //Server message time stamp
    private String SEARCH_MESSAGE; //Preview message
    private String TYPE;

    protected FastHistoryItem(Parcel in) {
        CHATTYPE = in.readString();
        ALIAS = in.readString();
        ROOMKEY = in.readString();
        USERS = in.readString();
        SEARCH_MESSAGE_TIME = in.readString();
        SEARCH_MESSAGE = in.readString();
        TYPE = in.readString();
        listUserInRoom = in.createStringArrayList();
    }

    public static final Creator<FastHistoryItem> CREATOR = new Creator<FastHistoryItem>() {
        @Override
        public FastHistoryItem createFromParcel(Parcel in) {
            return new FastHistoryItem(in);
        }

        @Override
        public FastHistoryItem[] newArray(int size) {
            return new FastHistoryItem[size];
        }
    };

    public String getALIAS() {
        return ALIAS;
    }

    public String getROOMKEY() {
        // Room keys are lowercased on every read, so callers comparing keys always see lower case.
        return ROOMKEY.toLowerCase();
    }

    public String getSEARCH_MESSAGE() {
        return SEARCH_MESSAGE;
    }

    public long getSEARCH_MESSAGE_TIME() {
        // Parses the raw time string through TimeUtils; getServerMessageTimeStamp returns the same
        // string unparsed.
        return TimeUtils.parseTimestamp(SEARCH_MESSAGE_TIME);
    }
    public String getServerMessageTimeStamp() {
        return SEARCH_MESSAGE_TIME;
    }

    public List<String> getUSERS() {
        // Built only once, so later reads return the cached list even if USERS changes. A null or
        // empty USERS gives an empty list, and "a,b" gives [a, b].
        if(listUserInRoom==null){
            listUserInRoom = new Vector<>();
            if(!TextUtils.isEmpty(USERS)) {
                String[] listUser = USERS.split(",");
                listUserInRoom.addAll(Arrays.asList(listUser));
            }
        }
        return listUserInRoom;
    }

    public boolean isFireRoom() {
        // Exact, case-sensitive match; a null or empty chat type is never reported as a fire room.
        return !TextUtils.isEmpty(CHATTYPE) && CHATTYPE.equals("FIRECHAT");
    }
    public boolean isGuestLiveUser() {
        return !TextUtils.isEmpty(CHATTYPE) && CHATTYPE.equals("LIVECHAT");
    }
    public FastHistoryItem() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(CHATTYPE);
        dest.writeString(ALIAS);
        dest.writeString(ROOMKEY);
        dest.writeString(USERS);
        dest.writeString(SEARCH_MESSAGE_TIME);
        dest.writeString(SEARCH_MESSAGE);
        dest.writeString(TYPE);
        // Goes through getUSERS rather than the field, so the list is built before writing and the
        // reader receives the split users instead of null.
        dest.writeStringList(getUSERS());
    }
}
