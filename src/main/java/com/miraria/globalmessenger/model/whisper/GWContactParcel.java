/*
 * Identifies a contact by user key and derives a second key from it by splitting the user key into
 * a prefix and a suffix with PrefixNumberParser. Equality and hashing use the user key alone, so
 * two instances built from the same user key match in sets and maps. The class is both Parcelable
 * and Serializable, and the parcel carries the derived key as written, so it is not recomputed on
 * read.
 */
package com.miraria.globalmessenger.model.whisper;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.miraria.globalmessenger.util.PrefixNumberParser;

import java.io.Serializable;
import java.util.Locale;

public class GWContactParcel implements Parcelable, Serializable {

    private String gwKey;
    private String userKey;

    @Override
    public boolean equals(Object obj) {
        // Compares by userKey alone; null and other types are not equal.
        if (!(obj instanceof GWContactParcel)) return false;
        GWContactParcel gwContactParcel = (GWContactParcel) obj;
        return TextUtils.equals(gwContactParcel.userKey, userKey);
    }

    @Override
    public int hashCode() {
        // Matches equals: a null user key hashes to 0, and equal user keys give equal hashes.
        return userKey == null ? 0 : userKey.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // gwKey is written before userKey, the order in which the private parcel constructor reads
        // them.
        parcel.writeString(gwKey);
        parcel.writeString(userKey);
    }

    public GWContactParcel(String userKey) {
        this.userKey = userKey;
        String prefix = PrefixNumberParser.parsePrefix(userKey);
        String suffix = PrefixNumberParser.parseSuffix(userKey);
        // A null or empty prefix is replaced by "0", so a user key with no parsed prefix yields
        // "0_" followed by its suffix.
        prefix = TextUtils.isEmpty(prefix) ? "0" : prefix;
        // Joined with an underscore, e.g. prefix "12" and suffix "345" give "12_345".
        this.gwKey = String.format(Locale.ENGLISH, "%s_%s", prefix, suffix);
    }

    private GWContactParcel(Parcel source) {
        this.gwKey = source.readString();
        this.userKey = source.readString();
    }

    public static final Creator<GWContactParcel> CREATOR = new Creator<GWContactParcel>() {
        @Override
        public GWContactParcel createFromParcel(Parcel parcel) {
            return new GWContactParcel(parcel);
        }

        @Override
        public GWContactParcel[] newArray(int i) {
            return new GWContactParcel[i];
        }
    };

    public String getGwKey() {
        return gwKey;
    }

    public String getUserKey() {
        return userKey;
    }
}
