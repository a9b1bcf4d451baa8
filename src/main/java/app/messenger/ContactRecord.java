/*
 * Holds one contact's name, email, phone, address, memo and a long timestamp, and makes them
 * Parcelable so they can travel in a Bundle or Intent. writeToParcel and the Parcel constructor
 * behind CREATOR must handle the six fields in the same order, because a Parcel is read back
 * strictly in sequence.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactRecord implements Parcelable {
    private String name;
    private String email;
    private String phone;
    private String address;
    private long timestamp;
    private String memo;

    public ContactRecord() {}

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMemo() {
        return memo;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public static final Creator<ContactRecord> CREATOR = new Creator<ContactRecord>() {
        @Override
        public ContactRecord createFromParcel(Parcel in) {
            return new ContactRecord(in);
        }

        @Override
        public ContactRecord[] newArray(int size) {
            return new ContactRecord[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order is name, email, phone, address, timestamp, memo; adding or moving a field means
        // changing the constructor below the same way, or every later field is read from the wrong
        // slot.
        parcel.writeString(name);
        parcel.writeString(email);
        parcel.writeString(phone);
        parcel.writeString(address);
        parcel.writeLong(timestamp);
        parcel.writeString(memo);
    }

    /**
     * Fields written as null come back as null from readString.
     */
    protected ContactRecord(Parcel in) {
        this.name = in.readString();
        this.email = in.readString();
        this.phone = in.readString();
        this.address = in.readString();
        this.timestamp = in.readLong();
        this.memo = in.readString();
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
