package app.messenger;

import android.os.Parcelable;

public interface ParcelableValue extends Parcelable {
    /**
     * Special value that represents a null String.
     */
    String NULL = "SAFE_PARCELABLE_NULL_STRING";
}
