/*
 * checkRegistration first reuses a saved token. Otherwise it registers one broadcast receiver,
 * only the first time, and sends the REGISTER intent. Results arrive asynchronously, and every
 * path reports through report with 1 for registered, 2 for an error and 3 for no account. A
 * successful id is saved, so the next check answers at once. The receiver stays registered across
 * calls until unregister removes it.
 */
package app.messenger;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.miraria.globalmessenger.util.SessionUtil;

/**
 * Push registration through C2DM: a stored token counts as registered; otherwise the REGISTER
 * intent goes to the Google services framework, and its REGISTRATION broadcast carries the
 * registration id or the error. Without the framework on the device the result is 3 (no account).
 */
public class C2dmPushProvider extends PushProvider {
    static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    static final String ACTION_UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String GSF_PACKAGE = "com.google.android.gsf";

    private BroadcastReceiver receiver;

    C2dmPushProvider(Context context, PushProvider.PushCallback callback) {
        super(context, callback);
    }

    @Override
    public void checkRegistration() {
        String token = SessionUtil.getPushToken(context);
        // A saved token ends the check at once; no intent is sent.
        if (!TextUtils.isEmpty(token)) {
            report(1, token);
            return;
        }
        // Registered only once, so repeated checks share one receiver and each broadcast produces
        // a single callback.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    String registrationId = intent.getStringExtra("registration_id");
                    String error = intent.getStringExtra("error");
                    if (!TextUtils.isEmpty(registrationId)) {
                        SessionUtil.setPushToken(context, registrationId);
                        report(1, registrationId);
                    } else if ("ACCOUNT_MISSING".equals(error)) {
                        report(3, "");
                    } else {
                        // Any other outcome, including an empty reply, reports 2 with the error
                        // text or an empty string.
                        report(2, error == null ? "" : error);
                    }
                }
            };
            // Only senders holding the C2DM SEND permission can deliver this broadcast to the
            // receiver.
            context.registerReceiver(receiver, new IntentFilter(ACTION_REGISTRATION),
                    "com.google.android.c2dm.permission.SEND", null);
        }
        Intent register = new Intent(ACTION_REGISTER);
        register.setPackage(GSF_PACKAGE);
        // The "app" extra is an immutable PendingIntent that identifies this package to the
        // framework.
        register.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE));
        register.putExtra("sender", context.getPackageName());
        ComponentName started = null;
        try {
            // startService returns null when no service matches the intent. A RuntimeException,
            // such as a refused background start, is logged and treated the same way.
            started = context.startService(register);
        } catch (RuntimeException e) {
            Log.w("C2dmPushProvider", "C2DM service unavailable", e);
        }
        // Both null cases report 3, while the receiver stays registered.
        if (started == null) {
            report(3, "");
        }
    }

    private void report(int result, String registrationId) {
        // With no callback the result is simply dropped.
        if (callback != null) {
            callback.onResult(result, registrationId);
        }
    }

    @Override
    public void unregister(Context context) {
        // unregisterReceiver throws IllegalArgumentException for a receiver it does not know. That
        // exception is swallowed and the field is cleared, so the next check registers afresh.
        if (receiver != null) {
            try {
                this.context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // already unregistered
            }
            receiver = null;
        }
    }
}
