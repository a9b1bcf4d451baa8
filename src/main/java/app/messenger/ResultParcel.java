/*
 * Wraps a version number and a ResolveAccountRequest payload as a Parcelable. writeToParcel writes
 * them as fields 1 and 2 inside an object header. The public constructor fixes the version at 1,
 * and CREATOR supplies the reading side.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

public final class ResultParcel extends ParcelableBase {

    /** The version of the parcelable format. */
    private final int version;

    private final com.google.android.gms.common.internal.ResolveAccountRequest payload;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The value returned here is handed back to endObjectHeader after both fields are written,
        // so the two calls bracket fields 1 and 2.
        int i2 = ParcelUtil.beginObjectHeader(parcel);
        ParcelUtil.writeInt(parcel, 1, this.version);
        ParcelUtil.writeParcelable(parcel, 2, this.payload, i, false);
        ParcelUtil.endObjectHeader(parcel, i2);
    }

    public static final Parcelable.Creator<ResultParcel> CREATOR = new ResultParcelCreator();

    ResultParcel(int version, com.google.android.gms.common.internal.ResolveAccountRequest payload) {
        this.version = version;
        this.payload = payload;
    }

    /** Creates a version 1 parcel for the given payload. */
    public ResultParcel(com.google.android.gms.common.internal.ResolveAccountRequest payload) {
        this(1, payload);
    }
}
