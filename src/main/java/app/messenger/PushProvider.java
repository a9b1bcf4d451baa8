/*
 * Base class for a push registration. The subclass does the work in checkRegistration and
 * unregister and reports through the callback, while register is only another way into
 * checkRegistration. release unregisters and then drops the callback.
 */
package app.messenger;

import android.content.Context;

/**
 * Registers the device with a push service before login. The result goes to the callback:
 * 1 registered, 2 registration failed (the text may carry the reason), 3 no account for the
 * push service on the device.
 */
public abstract class PushProvider {

    public interface PushCallback {
        void onResult(int error, String registrationId);
    }

    protected Context context;
    protected PushCallback callback;

    protected PushProvider(Context context, PushCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Checks the registration and reports it to the callback, registering first where needed.
     */
    public abstract void checkRegistration();

    public abstract void unregister(Context context);

    public void register() {
        checkRegistration();
    }

    /**
     * Stops listening for the push service; no result reaches the callback afterwards.
     */
    public void release(Context context) {
        unregister(context);
        // Nulled after unregistering, so a subclass must check callback for null before reporting
        // a late result.
        callback = null;
    }
}
