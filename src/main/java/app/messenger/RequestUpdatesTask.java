package app.messenger;

import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.internal.ListenerHolders;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * Location operation that starts updates for a listener; the listener is called on the looper of
 * the thread that asked for them.
 */
final class RequestUpdatesTask extends ApiOperation {
    private final LocationRequest request;
    private final LocationListener listener;
    private final Looper looper;

    RequestUpdatesTask(LocationApiImpl impl, GoogleApiClient client, LocationRequest request, LocationListener listener) {
        super(client);
        this.request = request;
        this.listener = listener;
        this.looper = Looper.myLooper();
    }

    @Override
    protected void execute(Api.AnyClient client) {
        ((LocationClient) client).requestUpdates(request,
                ListenerHolders.createListenerHolder(listener, looper, LocationListener.class.getSimpleName()),
                new LocationResultCallback(this));
    }
}
