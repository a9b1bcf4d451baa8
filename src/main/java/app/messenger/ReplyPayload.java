/*
 * Carries a reply's prefix, two ids and a suffix, and moves them through Android Parcels. The
 * parcel writer and the parcel constructor use the same field order. getCompositeKey joins the two
 * ids into one key.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

public class ReplyPayload implements Parcelable {

    private String primaryId, secondaryId, prefix, suffix;

    public ReplyPayload(String prefix, String primaryId, String secondaryId, String suffix) {
        this.prefix = prefix;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.suffix = suffix;
    }

    public ReplyPayload(String prefix, String primaryId, String secondaryId, String entryHash, String revision) {
        this.prefix = prefix;
        this.primaryId = primaryId;
        this.secondaryId = secondaryId;
        this.suffix = String.format(Locale.ENGLISH, "", primaryId, secondaryId, entryHash, revision);
    }

    /**
     * Joins the ids with an underscore, first storing "0" in place of a null or empty primary id.
     * For example, null and "7" give "0_7", and getPrimaryId then returns "0" as well.
     */
    public String getCompositeKey() {
        if (TextUtils.isEmpty(primaryId)){
            primaryId = "0";
        }
        return primaryId + "_" + secondaryId;
    }

    public String getPrimaryId() {
        return primaryId;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the order primaryId, secondaryId, suffix, prefix, which must match
        // the reads in the Parcel constructor or the values come back swapped.
        dest.writeString(this.primaryId);
        dest.writeString(this.secondaryId);
        dest.writeString(this.suffix);
        dest.writeString(this.prefix);
    }

    public static final Creator<ReplyPayload> CREATOR = new Creator<ReplyPayload>() {
        @Override
        public ReplyPayload createFromParcel(Parcel source) {
            return new ReplyPayload(source);
        }

        @Override
        public ReplyPayload[] newArray(int size) {
            return new ReplyPayload[size];
        }
    };

    protected ReplyPayload(Parcel in) {
        this.primaryId = in.readString();
        this.secondaryId = in.readString();
        this.suffix = in.readString();
        this.prefix = in.readString();
    }
}
