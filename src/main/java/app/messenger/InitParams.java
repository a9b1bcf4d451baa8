/*
 * Carries the measurement client's start-up values across a Parcel, with each value stored under a
 * field number. writeToParcel opens an object header, writes fields 1 to 7 each under its number
 * and closes the header. CREATOR reads the header to learn where the object ends, then reads field
 * headers one by one and picks the reader by field number until it reaches that end. Unknown
 * numbers are skipped, so a parcel with extra fields still reads, and fields missing from the
 * parcel keep their defaults (0, false, null).
 */
package app.messenger;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parameters the measurement client is initialized with: the client version, the dynamite
 * module version and whether the local module is used, the origin (log tag, app id, app instance
 * id) and extra settings. Written as numbered fields 1 to 7.
 */
public final class InitParams extends ParcelableBase {
    public static final Parcelable.Creator<InitParams> CREATOR = new Parcelable.Creator<InitParams>() {
        @Override
        public InitParams createFromParcel(Parcel source) {
            // The returned end is this object's end position. The loop stops there, not at the end
            // of the parcel, which may hold more data after it.
            int end = ParcelReader.validateObjectHeader(source);
            long clientVersion = 0;
            int moduleVersion = 0;
            boolean useLocal = false;
            String origin = null, appId = null, appInstanceId = null;
            Bundle extras = null;
            while (source.dataPosition() < end) {
                int header = ParcelReader.readHeader(source);
                // The field number taken from each header chooses the typed reader, and the header
                // is passed on so that reader can consume exactly that field.
                switch (ParcelReader.getFieldId(header)) {
                    case 1: clientVersion = ParcelReader.readLong(source, header); break;
                    case 2: moduleVersion = ParcelReader.readInt(source, header); break;
                    case 3: useLocal = ParcelReader.readBoolean(source, header); break;
                    case 4: origin = ParcelReader.readString(source, header); break;
                    case 5: appId = ParcelReader.readString(source, header); break;
                    case 6: appInstanceId = ParcelReader.readString(source, header); break;
                    case 7: extras = ParcelReader.readBundle(source, header); break;
                    // Skipping an unknown field keeps the read position aligned for the next one.
                    default: ParcelReader.skipUnknownField(source, header); break;
                }
            }
            // Confirms that the loop stopped exactly at the recorded end.
            ParcelReader.ensureAtEnd(source, end);
            return new InitParams(clientVersion, moduleVersion, useLocal, origin, appId, appInstanceId, extras);
        }

        @Override
        public InitParams[] newArray(int size) {
            return new InitParams[size];
        }
    };

    final long clientVersion;
    final int moduleVersion;
    final boolean useLocal;
    final String origin;
    final String appId;
    final String appInstanceId;
    final Bundle extras;

    InitParams(long clientVersion, int moduleVersion, boolean useLocal, String origin, String appId,
               String appInstanceId, Bundle extras) {
        this.clientVersion = clientVersion;
        this.moduleVersion = moduleVersion;
        this.useLocal = useLocal;
        this.origin = origin;
        this.appId = appId;
        this.appInstanceId = appInstanceId;
        this.extras = extras;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // start is passed back to endObjectHeader after the last field so the header can be
        // completed.
        int start = ParcelUtil.beginObjectHeader(dest);
        // These field numbers must match the case labels in CREATOR. Changing one side alone puts
        // a value into the wrong field or gets it skipped.
        ParcelUtil.writeLong(dest, 1, clientVersion);
        ParcelUtil.writeInt(dest, 2, moduleVersion);
        ParcelUtil.writeBoolean(dest, 3, useLocal);
        ParcelUtil.writeString(dest, 4, origin, false);
        ParcelUtil.writeString(dest, 5, appId, false);
        ParcelUtil.writeString(dest, 6, appInstanceId, false);
        ParcelUtil.writeBundle(dest, 7, extras, false);
        ParcelUtil.endObjectHeader(dest, start);
    }
}
