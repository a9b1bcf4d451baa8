package app.messenger;

import com.google.android.gms.location.LocationRequest;

import java.util.List;

/**
 * Builds a LocationSettingsHolder from a parcel whose fields are tagged by id and may come in any
 * order.
 */
public final class LocationRequestCreator implements android.os.Parcelable.Creator {
    @Override
    public final Object createFromParcel(android.os.Parcel source) {
        int end = ParcelUtils3.readEndPosition(source);
        // Field 5 may be absent, so clients start as EMPTY_LIST rather than null; absent flags
        // stay false and absent strings and request stay null.
        List clients = LocationSettingsHolder.EMPTY_LIST;
        LocationRequest request = null;
        String tag = null;
        boolean firstFlag = false, secondFlag = false, thirdFlag = false;
        String data = null;
        while (source.dataPosition() < end) {
            int head = ParcelUtils3.readHeader(source);
            switch (ParcelUtils3.getFieldId(head)) {
                case 1:
                    request = ParcelUtils3.readParcelable(source, head, LocationRequest.CREATOR);
                    break;
                case 5:
                    clients = ParcelUtils3.readTypedList(source, head, com.google.android.gms.common.internal.TlcI.CREATOR);
                    break;
                case 6:
                    tag = ParcelUtils3.readString(source, head);
                    break;
                case 7:
                    firstFlag = ParcelUtils3.readBoolean(source, head);
                    break;
                case 8:
                    secondFlag = ParcelUtils3.readBoolean(source, head);
                    break;
                case 9:
                    thirdFlag = ParcelUtils3.readBoolean(source, head);
                    break;
                case 10:
                    data = ParcelUtils3.readString(source, head);
                    break;
                // Unknown field ids are skipped, so a parcel with extra fields still reads.
                default:
                    ParcelUtils3.skipUnknownField(source, head);
                    break;
            }
        }
        ParcelUtils3.checkEnd(source, end);
        return new LocationSettingsHolder(request, clients, tag, firstFlag, secondFlag, thirdFlag, data);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationSettingsHolder[size];
    }
}
