/*
 * An unchangeable wrapper for a LocationRequest, the client identities it is made for, a tag,
 * three flags and a module id, written to a Parcel as numbered fields. writeToParcel places the
 * fields between beginObjectHeader and endObjectHeader. Field numbers 2 to 4 are never written, so
 * a reader sees them as absent. Reading goes through LocationRequestCreator, which has to use the
 * same numbers as writeToParcel.
 */
package app.messenger;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.location.LocationRequest;

import java.util.Collections;
import java.util.List;

/**
 * A location request as sent to the fused location service, with the clients it is made for and
 * its flags, written as numbered fields 1 and 5 to 10 (read back by LocationRequestCreator).
 */
public final class LocationSettingsHolder extends ParcelableBase {
    /**
     * An immutable empty list, for building holders that have no client identities.
     */
    static final List<ClientIdentity> EMPTY_LIST = Collections.emptyList();
    @SuppressWarnings("unchecked")
    public static final Parcelable.Creator<LocationSettingsHolder> CREATOR = new LocationRequestCreator();

    private final LocationRequest request;
    private final List<ClientIdentity> clients;
    private final String tag;
    private final boolean hideFromAppOps;
    private final boolean forceCoarseLocation;
    private final boolean exemptFromBackgroundThrottle;
    private final String moduleId;

    LocationSettingsHolder(LocationRequest request, List<ClientIdentity> clients, String tag, boolean hideFromAppOps,
                           boolean forceCoarseLocation, boolean exemptFromBackgroundThrottle, String moduleId) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
        this.hideFromAppOps = hideFromAppOps;
        this.forceCoarseLocation = forceCoarseLocation;
        this.exemptFromBackgroundThrottle = exemptFromBackgroundThrottle;
        this.moduleId = moduleId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // start is passed to endObjectHeader after the last field so the header can be completed.
        int start = ParcelUtil.beginObjectHeader(dest);
        ParcelUtil.writeParcelable(dest, 1, request, flags, false);
        // The whole list of ClientIdentity objects is written as the single field 5.
        ParcelUtil.writeParcelableList(dest, 5, clients, false);
        ParcelUtil.writeString(dest, 6, tag, false);
        ParcelUtil.writeBoolean(dest, 7, hideFromAppOps);
        ParcelUtil.writeBoolean(dest, 8, forceCoarseLocation);
        ParcelUtil.writeBoolean(dest, 9, exemptFromBackgroundThrottle);
        ParcelUtil.writeString(dest, 10, moduleId, false);
        ParcelUtil.endObjectHeader(dest, start);
    }
}
