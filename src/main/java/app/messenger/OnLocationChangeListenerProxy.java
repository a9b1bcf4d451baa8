/*
 * Forwards location updates across a binder to a remote listener under the maps location-change
 * descriptor. onLocationChanged writes the Location into a request parcel and runs transaction
 * code 2, waiting for its reply.
 */
package app.messenger;

import android.location.Location;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Proxy for the {@link OnLocationChangeListener} interface.
 */
public final class OnLocationChangeListenerProxy extends BaseProxy implements OnLocationChangeListener {

  OnLocationChangeListenerProxy(IBinder delegate) {
    super(delegate, "com.google.android.gms.maps.internal.IOnLocationChangeListener");
  }

  @Override
  public final void onLocationChanged(Location location) throws RemoteException {
    Parcel parcel = obtainRequest();
    ParcelUtils2.writeParcelable(parcel, location);
    transactForReply(2, parcel);
  }
}
