/*
 * Static Parcel helpers that encode booleans as int 1 or 0 and nullable parcelables as an int
 * presence flag, 0 for null or 1 followed by the object's fields. Reads must mirror writes in the
 * same order, because readParcelable consumes the flag that writeParcelable wrote.
 */
package app.messenger;

import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

public class ParcelUtils2 {
    /**
     * This class's loader resolves the classes of values read inside maps by readHashMap.
     */
    private static final ClassLoader classLoader = ParcelUtils2.class.getClassLoader();

    private ParcelUtils2() {
    }

    public static HashMap readHashMap(Parcel parcel) {
        return parcel.readHashMap(classLoader);
    }

    public static boolean readBoolean(Parcel parcel) {
        // Any non-zero int reads as true, not only the 1 that writeBoolean writes.
        return parcel.readInt() != 0;
    }

    public static void writeBoolean(Parcel parcel, boolean z) {
        parcel.writeInt(z ? 1 : 0);
    }

    public static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }

    public static void writeParcelable(Parcel parcel, Parcelable parcelable) {
        if (parcelable == null) {
            parcel.writeInt(0);
            return;
        }
        parcel.writeInt(1);
        parcelable.writeToParcel(parcel, 0);
    }

    public static void writeStrongInterface(Parcel parcel, IInterface iInterface) {
        if (iInterface == null) {
            // A null interface still writes a null binder, so the reader's position stays aligned.
            parcel.writeStrongBinder(null);
        } else {
            parcel.writeStrongBinder(iInterface.asBinder());
        }
    }
}
