/*
 * Two overloads share one name: the one taking a request and a listener holder starts updates, and
 * the one taking only a listener key stops them.
 */
package app.messenger;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * The connection to the fused location service that the location operations run on: it starts
 * updates for a listener and stops them by the listener's key, reporting the outcome to the
 * callback.
 */
interface LocationClient extends Api.AnyClient {

    void requestUpdates(LocationRequest request, ListenerHolder<LocationListener> listener, LocationCallback callback);

    void requestUpdates(ListenerHolder.ListenerKey<LocationListener> key, LocationCallback callback);
}
