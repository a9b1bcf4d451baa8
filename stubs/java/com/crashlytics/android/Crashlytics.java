// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics): not the real kit. It sends
// nothing anywhere; reported throwables and messages go to the Android log only.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /**
     * An instance method here, whereas Crashlytics' logException is static.
     */
    public void logException(Throwable throwable) {
        Log.e(TAG, "Reported exception", throwable);
    }

    public void log(String message) {
        Log.i(TAG, message);
    }
}
