/*
 * Holds the two app-lock values that AppLockManager stores; both are fixed in the constructor and
 * are only read back afterwards.
 */
package app.messenger;

/**
 * The app lock's settings as stored by {@link AppLockManager}: whether the lock is switched on and
 * the auto-lock time in milliseconds (negative when none was saved).
 */
public class LockSettings {
    private final boolean enabled;
    private final long autoLockTime;

    public LockSettings(boolean enabled, long autoLockTime) {
        this.enabled = enabled;
        this.autoLockTime = autoLockTime;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getAutoLockTime() {
        return autoLockTime;
    }
}
