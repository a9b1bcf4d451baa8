/*
 * Base for parcelables that report no special contents; describeContents always returns 0.
 */
package app.messenger;

public abstract class ParcelableBase implements ParcelableValue {

    @Override
    public final int describeContents() {
        return 0;
    }

}
