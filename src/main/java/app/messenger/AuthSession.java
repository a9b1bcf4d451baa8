package app.messenger;

import android.annotation.SuppressLint;
import android.content.Context;

import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.digital_authentication.provider.AuthProvider;
import com.garteno.digital_authentication.provider.DigitalLogin;
import com.garteno.digital_authentication.provider.DigitalLoginOps;

/**
 * The static field holds a Context, so getInstance stores only the application context, never an
 * Activity.
 */
@SuppressLint("StaticFieldLeak")
public class AuthSession extends AppLockManager {
    private static AuthSession instance;

    private AuthSession(Context context) {
        super(context);
    }

    /**
     * Lazy singleton: only the first call's context is used, and later contexts are ignored.
     */
    public static AuthSession getInstance(Context context) {
        if (instance == null) {
            instance = new AuthSession(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void lock() {
        super.lock();
    }

    @Override
    public void unlock() {
        super.unlock();
    }

    @Override
    public LockSettings getSettings() {
        return super.getSettings();
    }

    @Override
    public long getLastActiveTime() {
        return super.getLastActiveTime();
    }

    @Override
    protected String getDeviceKey() {
        // Device key changes whenever SessionUtil's last username changes.
        return SessionUtil.getLastUsername(context);
    }

    @Override
    public boolean isEnabled() {
        return super.isEnabled();
    }

    @Override
    public AuthProvider getAuthProvider() {
        return super.getAuthProvider();
    }

    @Override
    public boolean isLocked() {
        return super.isLocked();
    }

    @Override
    protected String getUserId() {
        return SessionUtil.getLastUserId(context);
    }

    @Override
    public void reset() {
        super.reset();
    }

    @Override
    public boolean verify(String s, String s1) {
        return super.verify(s, s1);
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
    }

    @Override
    protected String getAccountKey() {
        // Account key is the last domain, the same value used as the server host.
        return SessionUtil.getLastDomain(context);
    }

    @Override
    public void setLocked(boolean value) {
        super.setLocked(value);
    }

    @Override
    public AuthProvider createAuthProvider(String s, String s1) {
        return super.createAuthProvider(s, s1);
    }

    @Override
    public void setLastActiveTime(long l) {
        super.setLastActiveTime(l);
    }

    @Override
    public void save(String s) {
        super.save(s);
    }

    /**
     * The fingerprint lock is on for this account: the lock switch is on and a stored login of this
     * user and device key belongs to the account.
     */
    public boolean isBiometricEnabled(String accountKey, String deviceKey) {
        if (!isEnabled()) {
            return false;
        }
        DigitalLogin login = loadSession(getUserId(), deviceKey);
        return login != null && login.isEnabled() && accountKey != null && accountKey.equals(login.getAccountKey());
    }

    /** Switches the fingerprint lock; switching it on creates the stored login when there is none. */
    public void setBiometricEnabled(boolean enabled) {
        setEnabled(enabled);
        if (enabled && !hasSession()) {
            createSession();
        }
    }

    /** Forgets the stored logins of the fingerprint lock. */
    public void clearBiometricData() {
        DigitalLoginOps.deleteAllLogins(context);
    }

    /** Same as {@link #getInstance(Context)}, under the name some screens use. */
    public static AuthSession from(android.app.Activity activity) {
        return getInstance(activity);
    }

    /**
     * Sets the lock-pending flag (see {@link #setLocked}): true while the user is in the app, false
     * before leaving it on purpose (camera, permission dialogs) so that coming back asks for no unlock.
     */
    public void setLockPending(boolean value) {
        setLocked(value);
    }

    /** The app went to the background: the auto-lock time counts from now. */
    public void onBackground() {
        updateActivityTime();
    }

    /** The fingerprint unlock must be asked for now. */
    public boolean needsAuthentication() {
        return isLockDue();
    }

    /** The stored fingerprint login of this user and device key, or null. */
    public DigitalLogin getDigitalLogin() {
        return getSession();
    }

    /** Keeps a new password with the stored fingerprint login. */
    public void updatePassword(String password) {
        saveSessionKey(password);
    }

    /** Stops a running fingerprint read. */
    public void release() {
        getStateHost().stop();
    }

    public boolean isFingerprintSupported() {
        return getStateHost().isActive();
    }

    /** Fingerprint login can stand in for the password: the lock is on and a stored login of this
     * user holds the domain. */
    public boolean isAutoLoginAvailable(String domain, String userId) {
        if (!isEnabled() || !isFingerprintSupported()) {
            return false;
        }
        DigitalLogin login = loadSession(userId, getDeviceKey());
        return login != null && login.isEnabled() && domain != null && domain.equals(login.getAccountKey());
    }

    /** Drops a pending lock, so no unlock is asked for until the next lock. */
    public void clearLockState() {
        setLocked(false);
        setLastActiveTime(-1);
    }
}
