/*
 * Rebuilds a SessionData from a safe-parcel. It validates the object header to learn where the
 * object ends, then reads tagged fields up to that position. The collected key, entry list and
 * label then go to the SessionData constructor.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.zzj;

import java.util.List;

/**
 * Reads a SessionData from its numbered fields (1 key, 2 entries, 3 label), in any order; absent
 * fields keep the defaults.
 */
final class SessionDataCreator implements Parcelable.Creator<SessionData> {
    @Override
    public SessionData createFromParcel(Parcel source) {
        // end is the parcel position just past this object, and both the loop and the final check
        // use it.
        int end = SafeParcelReader.validateObjectHeader(source);
        zzj key = SessionData.DEFAULT_KEY;
        List<ClientIdentity> entries = SessionData.EMPTY_LIST;
        String label = null;
        // A field id that appears twice is read twice, and the later value wins. Unknown ids are
        // skipped by the size in their header, so they do not stop the read.
        while (source.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    key = SafeParcelReader.createParcelable(source, header, zzj.CREATOR);
                    break;
                case 2:
                    entries = SafeParcelReader.createTypedList(source, header, ClientIdentity.CREATOR);
                    break;
                case 3:
                    label = SafeParcelReader.createString(source, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(source, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at end. If a field ran past end, this throws rather
        // than return a half-read object.
        SafeParcelReader.ensureAtEnd(source, end);
        return new SessionData(key, entries, label);
    }

    @Override
    public SessionData[] newArray(int size) {
        return new SessionData[size];
    }
}
