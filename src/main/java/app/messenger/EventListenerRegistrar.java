/*
 * Registration step that adds one measurement event listener to an Activities owner. It skips a
 * listener already in the owner's list. Otherwise it wraps the listener, records the listener and
 * wrapper as a pair, and registers the wrapper with the owner's appMeasurement.
 */
package app.messenger;

import android.util.Log;
import android.util.Pair;

final class EventListenerRegistrar extends Activities.ActivityCallback {
    private final Activities owner;
    private final com.google.android.gms.measurement.internal.XAOM listener;

    EventListenerRegistrar(Activities owner, com.google.android.gms.measurement.internal.XAOM listener) {
        owner.super();
        this.owner = owner;
        this.listener = listener;
    }

    @Override
    final void register() {
        // Duplicates are found with equals on the listener half of each pair. A repeat only logs a
        // warning and changes nothing.
        for (int i = 0; i < owner.listeners.size(); ++i) {
            if (listener.equals(owner.listeners.get(i).first)) {
                Log.w(owner.tag, "OnEventListener already registered.");
                return;
            }
        }
        Activities.ListenerWrapper wrapper = new Activities.ListenerWrapper(listener);
        owner.listeners.add(new Pair<com.google.android.gms.measurement.internal.XAOM, Activities.ListenerWrapper>(listener, wrapper));
        owner.appMeasurement.registerOnMeasurementEventListener(wrapper);
    }
}
