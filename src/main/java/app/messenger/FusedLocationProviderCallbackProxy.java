/*
 * Client-side Binder proxy for a location callback. onResult writes the result into a fresh
 * request parcel and sends it to the remote object as transaction 1, under the interface name
 * given to BaseProxy.
 */
package app.messenger;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.internal.location.zzad;

/**
 * Proxy of a remote IFusedLocationProviderCallback: the result goes over as transaction 1.
 */
final class FusedLocationProviderCallbackProxy extends BaseProxy implements LocationCallback {

    FusedLocationProviderCallbackProxy(IBinder remote) {
        super(remote, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }

    @Override
    public void onResult(zzad result) throws RemoteException {
        Parcel request = obtainRequest();
        ParcelUtils2.writeParcelable(request, result);
        // The remote side dispatches on this code, so 1 must stay the code it uses for onResult.
        transact(1, request);
    }
}
