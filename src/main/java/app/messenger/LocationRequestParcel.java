/*
 * Parcelable record for a location request passed over Binder, holding a version code, an optional
 * LocationSettingsHolder, a PendingIntent and up to three binder-backed callbacks. The factory
 * methods build version-2 instances that carry either a zzu callback or a zzx listener, plus an
 * optional LocationCallback. The constructor turns raw IBinder references back into interfaces,
 * and writeToParcel reverses this by writing each callback's binder under field ids 1 to 6 between
 * ParcelUtil's header calls. Reading goes through the ResponseCreator set as CREATOR.
 */
package app.messenger;

import android.app.PendingIntent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

public final class LocationRequestParcel extends ParcelableBase {
    public static final Parcelable.Creator<LocationRequestParcel> CREATOR = new ResponseCreator();
    private int versionCode;
    private LocationSettingsHolder locationRequest;
    private com.google.android.gms.location.zzu callback;
    private PendingIntent pendingIntent;
    private com.google.android.gms.location.zzx listener;
    private LocationCallback lastLocationCallback;

    /**
     * Each binder argument may be null, which leaves the matching field null.
     */
    LocationRequestParcel(int versionCode, LocationSettingsHolder locationRequest, IBinder callbackReference, PendingIntent listenerReference, IBinder callbackReference2, IBinder lastLocationCallbackReference) {
        this.versionCode = versionCode;
        this.locationRequest = locationRequest;
        this.callback = callbackReference == null ? null : com.google.android.gms.location.zzv.zzb(callbackReference);
        this.pendingIntent = listenerReference;
        this.listener = callbackReference2 == null ? null : com.google.android.gms.location.zzy.zzc(callbackReference2);
        LocationCallback lastLocation;
        if (lastLocationCallbackReference == null) {
            lastLocation = null;
        } else {
            if (lastLocationCallbackReference == null) {
                lastLocation = null;
            } else {
                // queryLocalInterface returns the local object when the binder lives in this
                // process; otherwise the binder is wrapped in a FusedLocationProviderCallbackProxy
                // that forwards calls across processes.
                IInterface iInterface = lastLocationCallbackReference.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
                lastLocation = iInterface instanceof LocationCallback ? (LocationCallback) iInterface : new FusedLocationProviderCallbackProxy(lastLocationCallbackReference);
            }
        }
        this.lastLocationCallback = lastLocation;
    }

    public static LocationRequestParcel createWithCallback(com.google.android.gms.location.zzu callback, @Nullable LocationCallback lastLocationCallback) {
        // Example: a callback with no last-location callback gives version 2 with only the field-3
        // binder set and the other fields null.
        return new LocationRequestParcel(2, null, callback.asBinder(), null, null, lastLocationCallback != null ? lastLocationCallback.asBinder() : null);
    }

    public static LocationRequestParcel createWithListener(com.google.android.gms.location.zzx listener, @Nullable LocationCallback lastLocationCallback) {
        return new LocationRequestParcel(2, null, null, null, listener.asBinder(), lastLocationCallback != null ? lastLocationCallback.asBinder() : null);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // The returned position is handed to endObjectHeader once all six fields are written.
        int beginObjectHeader = ParcelUtil.beginObjectHeader(dest);
        ParcelUtil.writeInt(dest, 1, this.versionCode);
        ParcelUtil.writeParcelable(dest, 2, this.locationRequest, flags, false);
        com.google.android.gms.location.zzu locationCallback = this.callback;
        IBinder iBinder = null;
        // A null callback is written as a null binder, so the field id is still present on the
        // reading side.
        ParcelUtil.writeStrongBinder(dest, 3, locationCallback == null ? null : locationCallback.asBinder(), false);
        ParcelUtil.writeParcelable(dest, 4, this.pendingIntent, flags, false);
        com.google.android.gms.location.zzx locationListener = this.listener;
        ParcelUtil.writeStrongBinder(dest, 5, locationListener == null ? null : locationListener.asBinder(), false);
        LocationCallback providerCallback = this.lastLocationCallback;
        if (providerCallback != null) {
            iBinder = providerCallback.asBinder();
        }
        ParcelUtil.writeStrongBinder(dest, 6, iBinder, false);
        ParcelUtil.endObjectHeader(dest, beginObjectHeader);
    }
}
