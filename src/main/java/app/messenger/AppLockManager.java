package app.messenger;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garteno.digital_authentication.provider.AuthProvider;
import com.garteno.digital_authentication.provider.DigitalLogin;
import com.garteno.digital_authentication.provider.DigitalLoginOps;

/**
 * Lock state is static, so every instance shares lockPending and lastActiveMillis, whichever
 * screen created the manager.
 */
public abstract class AppLockManager {

    private static boolean lockPending;
    private static long lastActiveMillis;

    protected Context context;
    private SharedPreferences prefs;
    private boolean autoLockEnabled;
    private LockStateHost stateHost;

    protected AppLockManager(Context context) {
        this.context = context;

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        autoLockEnabled = true;

        stateHost = LockStateHost.create(context.getApplicationContext(), 1);
    }

    /**
     * Activity time is only recorded while a lock is pending. With auto-lock off it becomes -1,
     * which isLockDue reads as "not expired".
     */
    public void updateActivityTime() {
        if (autoLockEnabled) {
            if (lockPending) {
                lastActiveMillis = System.currentTimeMillis();
            }
        } else {
            lastActiveMillis = -1;
        }
    }

    /**
     * Sets the -1 marker together with the pending flag, so the next isLockDue call skips the
     * elapsed-time check.
     */
    public void requestLock() {
        lastActiveMillis = -1;
        lockPending = true;
    }

    public LockStateHost getStateHost() {
        return stateHost;
    }

    public void setAutoLockEnabled(boolean enabled) {
        this.autoLockEnabled = enabled;
    }

    public long getAutoLockTime() {
        return this.prefs.getLong("finger_module_pref_auto_lock_app_time", -1L);
    }

    public void setAutoLockTime(long lockTime) {
        this.prefs.edit().putLong("finger_module_pref_auto_lock_app_time", lockTime).apply();
    }

    public boolean isLockDue() {
        long autoLockTime = getAutoLockTime();
        // A negative stored time, including the -1 default when nothing was saved, returns false
        // before any lock state changes.
        if (autoLockTime < 0) {
            return false;
        }

        boolean active = this.stateHost.isActive();

        // The timeout counts as expired when the activity time is 0 or older than the auto-lock time;
        // a time still inside the window is reset to -1
        boolean timeoutExpired;
        if (lastActiveMillis == -1) {
            timeoutExpired = false;
        } else {
            long now = System.currentTimeMillis();
            // Example: with autoLockTime 30000 and the last activity 40000 ms ago, 40000 >= 30000
            // counts as expired.
            timeoutExpired = lastActiveMillis == 0 || now - lastActiveMillis >= autoLockTime;
            if (!timeoutExpired) {
                lastActiveMillis = -1;
            }
        }

        // All three conditions must hold. lockPending is cleared only when the result is true.
        boolean lockDue = active && hasLogin(getUserId(), getDeviceKey()) && timeoutExpired;

        if (lockDue) {
            lockPending = false;
        }

        return lockDue;
    }

    public DigitalLogin getSession() {
        return loadSession(getUserId(), getDeviceKey());
    }

    public boolean hasSession() {
        return getSession() != null;
    }

    public void saveSessionKey(String key) {
        DigitalLogin login = getSession();
        if (login != null) {
            login.setTokenKey(key);
            DigitalLoginOps.saveLogin(context, login);
        }
    }

    /**
     * Every stored login is deleted first, so only this one type-1 login remains.
     */
    public void createSession() {
        DigitalLoginOps.deleteAllLogins(context);
        DigitalLogin login = new DigitalLogin(getUserId(), getDeviceKey(), 1, getAccountKey(), true);
        DigitalLoginOps.saveLogin(context, login);
    }

    public void lockApp(boolean isForceLogout) {
        // The state host is started before logins are removed on a forced logout.
        getStateHost().start();
        if (isForceLogout) {
            DigitalLoginOps.deleteAllLogins(context);
        }
    }

    public boolean hasLogin(String pkey, String ukey){
        return loadSession(pkey, ukey) != null;
    }

    public DigitalLogin loadSession(String pkey, String ukey){
        return DigitalLoginOps.findLogin(context, pkey, ukey, 1);
    }

    /** The app lock is switched on in the settings. */
    public boolean isEnabled() {
        return prefs.getBoolean("finger_module_pref_lock_enabled", false);
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("finger_module_pref_lock_enabled", enabled).apply();
    }

    public boolean isLocked() {
        return lockPending;
    }

    public void setLocked(boolean locked) {
        lockPending = locked;
    }

    /** Locks now: the next check asks for authentication. */
    public void lock() {
        requestLock();
    }

    /** Unlocked now: the auto-lock time counts from this moment. */
    public void unlock() {
        lockPending = false;
        lastActiveMillis = System.currentTimeMillis();
    }

    public long getLastActiveTime() {
        return lastActiveMillis;
    }

    public void setLastActiveTime(long time) {
        lastActiveMillis = time;
    }

    /** True when the stored login of this user and device key holds this password. */
    public boolean verify(String userId, String password) {
        DigitalLogin login = loadSession(userId, getDeviceKey());
        return login != null && password != null && password.equals(login.getPassword());
    }

    /** Keeps this secret with the login, creating the login first if there is none. */
    public void save(String secret) {
        if (!hasSession()) {
            createSession();
        }
        saveSessionKey(secret);
    }

    /** Forgets the stored logins and the lock state, and switches the lock off. */
    public void reset() {
        DigitalLoginOps.deleteAllLogins(context);
        setEnabled(false);
        lockPending = false;
        lastActiveMillis = -1;
    }

    /** The lock switch and auto-lock time as stored. */
    public LockSettings getSettings() {
        return new LockSettings(isEnabled(), getAutoLockTime());
    }

    /** The fingerprint login provider of the current user and device key. */
    public AuthProvider getAuthProvider() {
        return createAuthProvider(getUserId(), getDeviceKey());
    }

    public AuthProvider createAuthProvider(String userId, String deviceKey) {
        return new AuthProvider(context, userId, deviceKey);
    }

    protected abstract String getUserId();

    protected abstract String getDeviceKey();

    protected abstract String getAccountKey();
}
