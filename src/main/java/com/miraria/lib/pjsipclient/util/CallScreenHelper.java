/*
 * Keeps a proximity wake lock in step with the call screen, so the display turns off while
 * something covers the sensor. `start` and `refresh` pick the mode from the listener's `isActive`,
 * and `setMode` applies it to the lock and reports each change back to the listener. All entry
 * points share one lock on this object.
 */
package com.miraria.lib.pjsipclient.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off while the phone is held to the ear during a call, through the platform's
 * proximity wake lock. Mode 1 holds the lock, mode 0 releases it. While started, refresh() holds it
 * unless the listener's screen is active (for example showing video); the listener hears of each
 * change.
 */
public class CallScreenHelper {

    public interface Listener {
        /** True while the screen must stay on whatever the proximity sensor reports. */
        boolean isActive();

        /** The proximity screen-off was switched on (true) or off (false). */
        void onStateChanged(boolean enabled);
    }

    private final Listener listener;
    /**
     * Null on devices without the proximity wake-lock level or below API 21; then `setMode` still
     * tracks the mode and notifies, but touches no lock.
     */
    private final PowerManager.WakeLock proximityLock;
    private boolean started;
    /**
     * Starts at 0, so an initial `setMode(0)` reports nothing; the first `setMode(1)` reports
     * `true`.
     */
    private int mode;

    public CallScreenHelper(Context context, Listener listener) {
        this.listener = listener;
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock lock = null;
        if (power != null && DeviceUtils.isSdkAtLeast(21)
                && power.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            lock = power.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "messenger:pjsip_proximity");
            // Not reference counted, so one `release` frees the lock however often `acquire` ran.
            lock.setReferenceCounted(false);
        }
        this.proximityLock = lock;
    }

    public synchronized void start() {
        started = true;
        refresh();
    }

    /** Stops following the calls; the lock stays as it is until setMode(0). */
    public synchronized void stop() {
        started = false;
    }

    /**
     * Does nothing after `stop`, so late refreshes from the call screen cannot re-take the lock.
     * Example: started, `isActive` false, so `setMode(1)`.
     */
    public synchronized void refresh() {
        if (started) {
            setMode(listener.isActive() ? 0 : 1);
        }
    }

    /**
     * Any mode other than 1 releases the lock. Example: mode 0 then `setMode(1)` acquires and
     * reports `true`; a second `setMode(1)` neither reacquires (`isHeld`) nor reports.
     */
    public synchronized void setMode(int mode) {
        boolean enable = mode == 1;
        boolean changed = this.mode != mode;
        this.mode = mode;
        if (proximityLock != null) {
            if (enable && !proximityLock.isHeld()) {
                proximityLock.acquire();
            } else if (!enable && proximityLock.isHeld()) {
                proximityLock.release();
            }
        }
        if (changed) {
            listener.onStateChanged(enable);
        }
    }
}
