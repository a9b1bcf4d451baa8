/*
 * Parcelable.Creator that rebuilds a LocationSettingsHolder from a SafeParcel-encoded parcel. It
 * reads field headers up to the object's end position, stores each value by its field id, and
 * passes the values to the holder constructor.
 */
package app.messenger;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.location.LocationRequest;

import java.util.List;

public final class LocationRequestCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel source) {
        int end = SafeParcelReader.validateObjectHeader(source);
        // Defaults for fields missing from the parcel: an empty client list, null objects and
        // strings, and false flags.
        List clients = LocationSettingsHolder.EMPTY_LIST;
        LocationRequest request = null;
        String tag = null;
        boolean firstFlag = false, secondFlag = false, thirdFlag = false;
        String data = null;
        // The end position comes from validateObjectHeader, so reading stops at this object's
        // boundary even if more data follows in the parcel.
        while (source.dataPosition() < end) {
            int head = SafeParcelReader.readHeader(source);
            switch (SafeParcelReader.getFieldId(head)) {
                case 1:
                    request = SafeParcelReader.createParcelable(source, head, LocationRequest.CREATOR);
                    break;
                case 5:
                    clients = SafeParcelReader.createTypedList(source, head, com.google.android.gms.common.internal.ClientIdentity.CREATOR);
                    break;
                case 6:
                    tag = SafeParcelReader.createString(source, head);
                    break;
                case 7:
                    firstFlag = SafeParcelReader.readBoolean(source, head);
                    break;
                case 8:
                    secondFlag = SafeParcelReader.readBoolean(source, head);
                    break;
                case 9:
                    thirdFlag = SafeParcelReader.readBoolean(source, head);
                    break;
                case 10:
                    data = SafeParcelReader.createString(source, head);
                    break;
                default:
                    // Unknown field ids are skipped by size, so a parcel with extra fields still
                    // parses.
                    SafeParcelReader.skipUnknownField(source, head);
                    break;
            }
        }
        // Checks that reading stopped exactly at the object's end position.
        SafeParcelReader.ensureAtEnd(source, end);
        return new LocationSettingsHolder(request, clients, tag, firstFlag, secondFlag, thirdFlag, data);
    }

    @Override
    public final Object[] newArray(int size) {
        // The array is typed to the holder class that createFromParcel returns.
        return new LocationSettingsHolder[size];
    }
}
