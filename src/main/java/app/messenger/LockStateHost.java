/*
 * Wraps the platform FingerprintManager so the app lock can check the sensor and run one
 * fingerprint read at a time. The cancellation signal is the shared state: it is non-null only
 * while a read started by start is in flight, and stop and the final callbacks reset it.
 * addListenerOnce queues a listener and starts a read, and every callback result goes through
 * dispatch. Dispatch empties the queue before notifying, so each queued listener hears at most one
 * event. addListener never queues; it answers at once through verify.
 */
package app.messenger;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.ArrayList;
import java.util.List;

/**
 * The fingerprint prompt behind the app lock. A listener added with addListener hears at once
 * whether the sensor can be used (as {@link #verify}); one added with addListenerOnce hears the
 * result of the next fingerprint read: success, or a failure whose StorageInfo carries the error
 * code as its type and the system's message as its name.
 */
public class LockStateHost implements StateListenerHost {
    private final Context context;
    private final int lockType;
    /**
     * Listeners waiting for the next read event; dispatch copies and clears them, so each hears at
     * most one event.
     */
    private final List<StateListener> onceListeners = new ArrayList<>();
    /**
     * Set while a read runs. Stop and the error and success callbacks clear it; help and
     * not-recognized events leave it set because the read goes on.
     */
    private CancellationSignal cancelSignal;

    public LockStateHost(Context context, int lockType) {
        this.context = context;
        this.lockType = lockType;
    }

    public static LockStateHost create(Context context, int lockType) {
        return new LockStateHost(context, lockType);
    }

    public int getLockType() {
        return lockType;
    }

    private FingerprintManager getManager() {
        // FingerprintManager exists from API 23 on; older devices get no manager, and isActive
        // then returns false.
        if (Build.VERSION.SDK_INT < 23) {
            return null;
        }
        return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * True when the device has a fingerprint sensor with at least one enrolled finger.
     */
    @SuppressWarnings("MissingPermission")
    public boolean isActive() {
        FingerprintManager manager = getManager();
        try {
            return manager != null && manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        } catch (SecurityException e) {
            return false;
        }
    }

    @Override
    public boolean isRunning() {
        // A signal that was cancelled but never cleared also counts as not running, so start can
        // begin a new read.
        return cancelSignal != null && !cancelSignal.isCanceled();
    }

    /**
     * Starts a fingerprint read unless one is running. Without a usable sensor the listeners get a
     * failure at once.
     */
    @Override
    @SuppressWarnings("MissingPermission")
    public void start() {
        // A second call during a read does nothing; a listener queued meanwhile hears the running
        // read's next event.
        if (isRunning()) {
            return;
        }
        FingerprintManager manager = getManager();
        // isActive also covers the null manager below API 23, so manager is non-null past this
        // check.
        if (!isActive()) {
            dispatch(false, new StorageInfo(FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, false, false, "Fingerprint is not available"));
            return;
        }
        // Each read gets a fresh signal, and stop cancels through it.
        cancelSignal = new CancellationSignal();
        manager.authenticate(null, cancelSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // A final error ends the read. The signal is cleared before dispatch so isRunning
                // is already false, and a listener can start another read from onEvent.
                cancelSignal = null;
                dispatch(false, new StorageInfo(errorCode, false, false, String.valueOf(errString)));
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // The read continues, so the signal stays set. The hint still reaches the queued
                // listeners as a failure whose second flag is true.
                dispatch(false, new StorageInfo(helpCode, true, false, String.valueOf(helpString)));
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                // Cleared before dispatch so a listener can start a new read straight away.
                cancelSignal = null;
                dispatch(true, new StorageInfo(0, false, false, ""));
            }

            @Override
            public void onAuthenticationFailed() {
                // A finger that did not match gives code -1 with the second flag true; the read
                // keeps running.
                dispatch(false, new StorageInfo(-1, true, false, "Fingerprint not recognized"));
            }
        }, null);
    }

    public void stop() {
        // Cancels the running read and forgets its signal; listeners still queued stay queued.
        if (cancelSignal != null) {
            cancelSignal.cancel();
            cancelSignal = null;
        }
    }

    @Override
    public void addListener(StateListener listener) {
        // There is no prompt and no queueing: the listener gets the sensor's availability at once
        // and is not kept, so removeListener has nothing to remove for it.
        verify(listener);
    }

    public void addListenerOnce(StateListener listener) {
        // Queued before start so that the immediate unavailable failure sent by start reaches this
        // listener too.
        onceListeners.add(listener);
        start();
    }

    @Override
    public void removeListener(StateListener listener) {
        // Only drops a listener that is still waiting; one already notified was taken out by
        // dispatch.
        onceListeners.remove(listener);
    }

    /** Asks for a fingerprint; the listener hears this one result. */
    public void authenticate(StateListener listener) {
        addListenerOnce(listener);
    }

    /**
     * Checks, without a prompt, that the fingerprint lock can still be used; the listener hears the
     * answer at once.
     */
    public void verify(StateListener listener) {
        boolean active = isActive();
        // Code 0 when the sensor is usable, otherwise hardware unavailable; the message is left
        // empty.
        listener.onEvent(active, new StorageInfo(active ? 0 : FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE, false, false, ""), Priority.DEFAULT);
    }

    private void dispatch(boolean success, StorageInfo info) {
        // The copy and clear come before notifying, so a listener that queues itself again from
        // onEvent waits for the next read. It does not hear this event twice or change the list
        // during the loop.
        List<StateListener> targets = new ArrayList<>(onceListeners);
        onceListeners.clear();
        for (StateListener listener : targets) {
            listener.onEvent(success, info, Priority.DEFAULT);
        }
    }
}
