/*
 * Both methods build a task object from this API, the client and the listener, hand it to
 * client.execute and return the resulting PendingResult.
 */
package app.messenger;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * The listener forms of FusedLocationProviderApi: each call runs as an operation on the client's
 * location connection. The other forms of the API are left to subclasses.
 */
public abstract class LocationApiImpl implements FusedLocationProviderApi {


    @Override
    public final PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener locationListener) {
        // Fails with the given message when the calling thread has no Looper, before any task is
        // queued.
        Preconditions.checkNotNull(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
        return client.execute(new RequestUpdatesTask(this, client, request, locationListener));
    }

    @Override
    public final PendingResult<Status> removeLocationUpdates(GoogleApiClient client,
            LocationListener locationListener) {
        // Removal takes no request and has no Looper check.
        return client.execute(new LocationSettingsTask(this, client, locationListener));
    }
}
