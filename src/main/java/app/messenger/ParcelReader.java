/*
 * Thin static front over SafeParcelReader. A creator calls validateObjectHeader (or
 * validateHeader) to get the position where the object ends, then loops readHeader and getFieldId
 * to send each field to the matching read method. It skips unknown ids and finishes with
 * ensureAtEnd at that end position. Several methods are second names for the same library call.
 * readParcelable stands apart and reads the plain flag-prefixed layout instead of a safe-parcel
 * field.
 */
package app.messenger;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads the Play services "safe parcel" format (see SafeParcelReader, which does the work), under
 * the names the app's creators use, plus the flagged Parcelable of the measurement binders.
 */
final class ParcelReader {
    private ParcelReader() {
    }

    static int validateObjectHeader(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    /**
     * Same call as validateObjectHeader; both return the position where the object's data ends.
     */
    static int validateHeader(Parcel parcel) {
        return SafeParcelReader.validateObjectHeader(parcel);
    }

    static int readHeader(Parcel parcel) {
        return SafeParcelReader.readHeader(parcel);
    }

    static int getFieldId(int header) {
        return SafeParcelReader.getFieldId(header);
    }

    static void skipUnknownField(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    /**
     * Same as skipUnknownField: moves past the field using the size in its header.
     */
    static void skipField(Parcel parcel, int header) {
        SafeParcelReader.skipUnknownField(parcel, header);
    }

    static void ensureAtEnd(Parcel parcel, int end) {
        SafeParcelReader.ensureAtEnd(parcel, end);
    }

    static int readInt(Parcel parcel, int header) {
        return SafeParcelReader.readInt(parcel, header);
    }

    static long readLong(Parcel parcel, int header) {
        return SafeParcelReader.readLong(parcel, header);
    }

    static boolean readBoolean(Parcel parcel, int header) {
        return SafeParcelReader.readBoolean(parcel, header);
    }

    static String readString(Parcel parcel, int header) {
        return SafeParcelReader.createString(parcel, header);
    }

    static Bundle readBundle(Parcel parcel, int header) {
        return SafeParcelReader.createBundle(parcel, header);
    }

    static IBinder readIBinder(Parcel parcel, int header) {
        return SafeParcelReader.readIBinder(parcel, header);
    }

    static <T extends Parcelable> T createParcelable(Parcel parcel, int header, Parcelable.Creator<T> creator) {
        return SafeParcelReader.createParcelable(parcel, header, creator);
    }

    /**
     * A Parcelable written after an int flag: 0 means null, anything else that the value follows.
     */
    static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // E.g. an int 0 yields null and nothing more is read; an int 1 passes the rest to the
        // creator, which reads the value from the current position.
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }
}
