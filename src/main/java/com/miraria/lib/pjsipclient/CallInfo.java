/*
 * Holds one call's name, id, the remote contact's display name and address, and pinned, muted and
 * enabled flags, and carries them between Android components through a Parcel. Equality and hash
 * code depend only on name and id, so changing a call's flags does not change how it matches in
 * sets or maps.
 */
package com.miraria.lib.pjsipclient;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class CallInfo implements Parcelable {
    private String name;
    private int id;
    private String displayName;
    private String address;

    public void setPinned(boolean pinned){
        this.pinned = pinned;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setMuted(boolean muted){
        this.muted = muted;
    }
    private boolean pinned = false;;
    private boolean muted;
    private boolean enabled;
    /**
     * A null remoteContact leaves displayName and address null; every new call starts not enabled,
     * not pinned and not muted.
     */
    public CallInfo(String name, int id, RemoteContact remoteContact){
        this.name = name;
        this.id = id;
        if(remoteContact != null) {
            this.displayName = remoteContact.getDisplayName();
            this.address = remoteContact.getAddress();
        }
        this.enabled = false;
    }

    public static final Creator<CallInfo> CREATOR = new Creator<CallInfo>() {
        @Override
        public CallInfo createFromParcel(Parcel in) {
            return new CallInfo(in);
        }

        @Override
        public CallInfo[] newArray(int size) {
            return new CallInfo[size];
        }
    };

    public void setEnabled(boolean enable){this.enabled = enable;}

    public String getName() {return this.name;}

    public boolean isEnabled() {return this.enabled;}

    public boolean equals(Object obj){
        if(this == obj){
            return true;
        }
        if (obj != null && CallInfo.class == obj.getClass()){
            CallInfo o = (CallInfo)obj;
            // A null or empty name makes this false even when the ids match, so such a call equals
            // only the same instance through the identity check above.
            return !(TextUtils.isEmpty(name) || !name.equals(o.name)) && id == o.getId();
        }
        return false;
    }

    @Override
    public int hashCode(){
        // Combines the same two fields that equals compares; for example, a null name with id 5
        // hashes to 5.
        return 31 * (name == null ? 0 : name.hashCode()) + id;
    }
    public String getDisplayName() {
        return displayName;
    }

    public boolean isPinned(){return this.pinned;}

    public int getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor below, because a
        // Parcel has no field names; the booleans go out as single bytes, 1 or 0.
        dest.writeString(this.name);
        dest.writeInt(this.id);
        dest.writeString(this.displayName);
        dest.writeString(this.address);
        dest.writeByte(this.enabled ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pinned ? (byte) 1 : (byte) 0);
        dest.writeByte(this.muted ? (byte) 1 : (byte) 0);
    }
    protected CallInfo(Parcel in) {
        this.name = in.readString();
        this.id = in.readInt();
        this.displayName = in.readString();
        this.address = in.readString();
        // Any nonzero byte reads as true, mirroring the 1 or 0 written above.
        this.enabled = in.readByte() != 0;
        this.pinned = in.readByte() != 0;
        this.muted = in.readByte() != 0;
    }
}
