/*
 * Formats a location as "latitude,longitude" using Java's default double text; for example, 48.5
 * and 2.25 give "48.5,2.25".
 */
package app.messenger;

import android.location.Location;

import androidx.annotation.NonNull;

public final class LocationFormatter {
    public static String formatLocation(@NonNull Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }
}
