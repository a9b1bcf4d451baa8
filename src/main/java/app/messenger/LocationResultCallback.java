/*
 * Receives the location service's reply over Binder and completes the pending ApiOperation with
 * the reply's Status.
 */
package app.messenger;

import android.os.Parcel;

import com.google.android.gms.internal.location.zzad;

/**
 * The IFusedLocationProviderCallback binder handed to the location service with an operation:
 * the service's answer (transaction 1, a flagged result parcel) becomes the operation's Status.
 */
final class LocationResultCallback extends InterfaceBinder implements LocationCallback {
    private final ApiOperation operation;

    LocationResultCallback(ApiOperation operation) {
        // This interface descriptor has to match the callback interface the service expects.
        super("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
        this.operation = operation;
    }

    @Override
    public void onResult(zzad result) {
        operation.setResult(result.getStatus());
    }

    @Override
    protected boolean onTransactInternal(int code, Parcel data, Parcel reply, int flags) {
        // Any other transaction code returns false, so it is left unhandled here.
        if (code != 1) {
            return false;
        }
        onResult(ParcelUtils2.readParcelable(data, zzad.CREATOR));
        return true;
    }
}
