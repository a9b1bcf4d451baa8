/*
 * Parcelable creator that rebuilds a Payload from a field-tagged parcel. It reads a header that
 * gives the end position, then loops over tagged fields, storing ids 1 to 7 into two longs, a
 * boolean, three strings and a Bundle, and skipping unknown ids. Fields absent from the parcel
 * keep their defaults of 0, false or null.
 */
package app.messenger;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class PayloadCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        long j = 0;
        int end = ParcelReader.validateHeader(parcel);
        String str = null;
        Bundle bundle = null;
        boolean z = false;
        String str2 = null;
        String str3 = null;
        long j2 = 0;
        // Fields may come in any order; each header's id picks the slot, and a repeated id
        // overwrites the earlier value.
        while (parcel.dataPosition() < end) {
            int header = ParcelReader.readHeader(parcel);
            switch (ParcelReader.getFieldId(header)) {
                case 1:
                    j2 = ParcelReader.readLong(parcel, header);
                    break;
                case 2:
                    j = ParcelReader.readLong(parcel, header);
                    break;
                case 3:
                    z = ParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    str3 = ParcelReader.readString(parcel, header);
                    break;
                case 5:
                    str2 = ParcelReader.readString(parcel, header);
                    break;
                case 6:
                    str = ParcelReader.readString(parcel, header);
                    break;
                case 7:
                    bundle = ParcelReader.readBundle(parcel, header);
                    break;
                default:
                    ParcelReader.skipField(parcel, header);
                    break;
            }
        }
        // The position is checked against the end from validateHeader only after all the fields
        // are read.
        ParcelReader.ensureAtEnd(parcel, end);
        // Arguments are passed in field-id order: j2 is id 1, j is 2, z is 3, str3 is 4, str2 is
        // 5, str is 6 and bundle is 7.
        return new Payload(j2, j, z, str3, str2, str, bundle);
    }

    @Override
    public final Object[] newArray(int i) {
        return new Payload[i];
    }

    public PayloadCreator() {
    }
}
