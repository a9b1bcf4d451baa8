/*
 * Immutable start parameters sent to the measurement service over Binder. The constructor fixes
 * all seven public fields, and writeToParcel lays them out as numbered safe-parcel fields that
 * PayloadCreator reads back by number. The field numbers are the contract between the two sides,
 * so renumbering one side alone breaks reading.
 */
package app.messenger;

import android.os.Bundle;
import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

/**
 * The start parameters handed to the measurement service: two numbers, a flag, three strings and
 * extra values, written as safe-parcel fields 1 to 7 (PayloadCreator reads them back).
 */
public final class Payload extends AbstractSafeParcelable {
    /**
     * Parcelable needs this public static CREATOR to rebuild the object on the receiving side.
     */
    public static final PayloadCreator CREATOR = new PayloadCreator();

    public final long id;
    public final long minVersion;
    public final boolean enabled;
    public final String origin;
    public final String source;
    public final String name;
    public final Bundle extras;

    public Payload(long id, long minVersion, boolean enabled, String origin, String source, String name, Bundle extras) {
        this.id = id;
        this.minVersion = minVersion;
        this.enabled = enabled;
        this.origin = origin;
        this.source = source;
        this.name = name;
        this.extras = extras;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The header reserves room for the object's length, which finishObjectHeader fills in once
        // all fields are written, so a reader can skip the whole object.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeLong(parcel, 1, this.id);
        SafeParcelWriter.writeLong(parcel, 2, this.minVersion);
        SafeParcelWriter.writeBoolean(parcel, 3, this.enabled);
        // With false, a null string or bundle is left out instead of being written, so that field
        // is absent from the parcel.
        SafeParcelWriter.writeString(parcel, 4, this.origin, false);
        SafeParcelWriter.writeString(parcel, 5, this.source, false);
        SafeParcelWriter.writeString(parcel, 6, this.name, false);
        SafeParcelWriter.writeBundle(parcel, 7, this.extras, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
