/*
 * Each callback from the location service is wrapped in a notifier and handed to the
 * ListenerHolder, which runs it against the app's LocationCallback instead of calling the callback
 * directly. Location results use an inline notifier. Availability changes go through
 * LocationAvailabilityNotifier, which receives this helper and the availability.
 */
package app.messenger;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

/**
 * The ILocationCallback binder the fused location service calls: it hands each location result
 * and availability change to the app's LocationCallback through its ListenerHolder, on the
 * holder's looper.
 */
final class ActivityHelper extends com.google.android.gms.location.zzv {
    private final ListenerHolder<LocationCallback> holder;

    ActivityHelper(ListenerHolder<LocationCallback> holder) {
        this.holder = holder;
    }

    @Override
    public void onLocationResult(final LocationResult result) {
        holder.notifyListener(new ListenerHolder.Notifier<LocationCallback>() {
            @Override
            public void notifyListener(LocationCallback callback) {
                callback.onLocationResult(result);
            }

            // Nothing is done when the holder cannot deliver, so that result is dropped.
            @Override
            public void onNotifyListenerFailed() {
            }
        });
    }

    @Override
    public void onLocationAvailability(LocationAvailability availability) {
        holder.notifyListener(new LocationAvailabilityNotifier(this, availability));
    }
}
