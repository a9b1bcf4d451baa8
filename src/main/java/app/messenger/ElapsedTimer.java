/*
 * Measures elapsed time in milliseconds from a monotonic clock, using nanosecond realtime on API
 * 17 and later and uptime milliseconds before that.
 */
package app.messenger;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;

public final class ElapsedTimer {
    /**
     * Scales raw readings to milliseconds: 1e-6 when readings are nanoseconds, 1 when they already
     * are milliseconds.
     */
    private static final double NANOS_TO_MILLIS = Build.VERSION.SDK_INT >= 17 ? 1.0D / Math.pow(10.0D, 6.0D) : 1.0D;

    @TargetApi(17)
    public static long elapsedRealtime() {
        return Build.VERSION.SDK_INT >= 17 ? SystemClock.elapsedRealtimeNanos() : SystemClock.uptimeMillis();
    }

    /**
     * startTime must come from elapsedRealtime on the same device; e.g. a gap of 5,000,000 ns on
     * API 17 returns 5.0.
     */
    public static double elapsedSince(long startTime) {
        double elapsed = elapsedRealtime() - startTime;
        double factor = NANOS_TO_MILLIS;
        Double.isNaN(elapsed);
        return elapsed * factor;
    }
}
