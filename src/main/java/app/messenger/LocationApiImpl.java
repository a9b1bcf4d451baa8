package app.messenger;

import android.os.Looper;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;

public final class LocationApiImpl implements com.google.android.gms.location.NUL {


    @Override
    public final com.google.android.gms.common.api.HNxI<Status> NUL(com.google.android.gms.common.api.Qrbb client, LocationRequest request,
            com.google.android.gms.location.jvEk locationListener) {
        com.google.android.gms.common.internal.eZup.NUL(Looper.myLooper(), "Calling thread must be a prepared Looper thread.");
        return client.CGIN(new RequestUpdatesTask(this, client, request, locationListener));
    }

    @Override
    public final com.google.android.gms.common.api.HNxI<Status> NUL(com.google.android.gms.common.api.Qrbb client,
            com.google.android.gms.location.jvEk locationListener) {
        return client.CGIN(new LocationSettingsTask(this, client, locationListener));
    }
}
