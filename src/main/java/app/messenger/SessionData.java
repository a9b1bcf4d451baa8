/*
 * Parcelable value holding a key, a list of ClientIdentity entries and an optional label. Two
 * instances are equal when all three match, and the hash uses only the key, so equal objects still
 * hash alike. writeToParcel stores the three as fields 1 to 3 inside an object header, which
 * SessionDataCreator reads back as CREATOR.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.List;

public final class SessionData extends ParcelableBase {
    public static final Parcelable.Creator<SessionData> CREATOR = new SessionDataCreator();
    static final com.google.android.gms.location.zzj DEFAULT_KEY = new com.google.android.gms.location.zzj();
    /**
     * A shared immutable empty list; adding to it throws UnsupportedOperationException.
     */
    static final List<com.google.android.gms.common.internal.ClientIdentity> EMPTY_LIST = Collections.emptyList();
    private List<com.google.android.gms.common.internal.ClientIdentity> entries;
    @Nullable
    private String label;
    private com.google.android.gms.location.zzj key;

    SessionData(com.google.android.gms.location.zzj key, List<com.google.android.gms.common.internal.ClientIdentity> entries, String label) {
        this.key = key;
        this.entries = entries;
        this.label = label;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof SessionData)) {
            return false;
        }
        SessionData sessionData = (SessionData) obj;
        // Objects.equal counts two nulls as equal, and list equality compares entries one by one
        // in order.
        if (!com.google.android.gms.common.internal.Objects.equal(this.key, sessionData.key)
                || !com.google.android.gms.common.internal.Objects.equal(this.entries, sessionData.entries)
                || !com.google.android.gms.common.internal.Objects.equal(this.label, sessionData.label)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A null key makes this throw NullPointerException, while equals accepts null.
        return this.key.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The value returned here must be handed to endObjectHeader after every field is written,
        // so the two calls must pair.
        int start = ParcelUtil.beginObjectHeader(parcel);
        // These field numbers must match the ones SessionDataCreator reads.
        ParcelUtil.writeParcelable(parcel, 1, this.key, i, false);
        ParcelUtil.writeParcelableList(parcel, 2, this.entries, false);
        ParcelUtil.writeString(parcel, 3, this.label, false);
        ParcelUtil.endObjectHeader(parcel, start);
    }
}
