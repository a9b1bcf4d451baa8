/*
 * Rebuilds a LocationRequestParcel from a Parcel in the tagged layout, reading fields until the
 * object's end position. Each header's field id selects the target: 1 is the version, 2 a
 * LocationSettingsHolder, 3, 5 and 6 binders, and 4 a PendingIntent. Unknown ids are skipped, so
 * extra fields do not stop the read. Fields may arrive in any order, and absent ones keep their
 * defaults.
 */
package app.messenger;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public final class ResponseCreator
        implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(Parcel parcel) {
        // end is the position where the object's declared size says its fields stop, and the loop
        // below reads up to it.
        int end = ParcelReader.validateObjectHeader(parcel);
        // The version defaults to 1 when field 1 is absent, while the other fields stay null.
        int version = 1;
        LocationSettingsHolder settingsHolder = null;
        IBinder firstBinder = null;
        PendingIntent pendingIntent = null;
        IBinder thirdBinder = null;
        IBinder secondBinder = null;
        do
        {
            if(parcel.dataPosition() >= end) {
                break;
            }
            int header = ParcelReader.readHeader(parcel);
            switch(ParcelReader.getFieldId(header))
            {
            case 2:
                settingsHolder = ParcelReader.createParcelable(parcel, header, LocationSettingsHolder.CREATOR);
                break;

            case 3:
                firstBinder = ParcelReader.readIBinder(parcel, header);
                break;

            case 4:
                pendingIntent = ParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR);
                break;

            case 5:
                secondBinder = ParcelReader.readIBinder(parcel, header);
                break;

            case 6:
                thirdBinder = ParcelReader.readIBinder(parcel, header);
                break;

            case 1:
                version = ParcelReader.readInt(parcel, header);
                break;

            default:
                ParcelReader.skipUnknownField(parcel, header);
                break;
            }
        } while(true);
        ParcelReader.ensureAtEnd(parcel, end);
        // The constructor arguments follow the field ids 1 to 6 in order.
        return new LocationRequestParcel(version, settingsHolder, firstBinder, pendingIntent, secondBinder, thirdBinder);
    }

    @Override
    public final Object[] newArray(int i) {
        // The array type matches LocationRequestParcel, the type that createFromParcel returns.
        return new LocationRequestParcel[i];
    }

    public ResponseCreator()
    {
    }
}
