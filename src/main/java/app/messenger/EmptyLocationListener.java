package app.messenger;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

/***
 * Empty implementation of {@link LocationListener}: location updates are ignored.
 *
 */
public final class EmptyLocationListener implements LocationListener {
    @Override
    public void onLocationChanged(Location location) {
    }

}
