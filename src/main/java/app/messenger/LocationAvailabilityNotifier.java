/*
 * Delivers one fixed LocationAvailability to a location callback when a listener holder notifies
 * it; a failed notification is ignored.
 */
package app.messenger;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;

final class LocationAvailabilityNotifier implements ListenerHolder.Notifier {
    private final LocationAvailability availability;

    LocationAvailabilityNotifier(ActivityHelper activityHelper, LocationAvailability availability) {
        this.availability = availability;
    }

    @Override
    public final void onNotifyListenerFailed() {
    }

    @Override
    public final void notifyListener(Object obj) {
        ((LocationCallback) obj).onLocationAvailability(this.availability);
    }
}
