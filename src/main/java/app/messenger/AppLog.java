/*
 * Static helpers only: info() checks the debuggable flag of the application info on every call,
 * while error() skips that check. readStoredValue looks the resource up by name at runtime, so it
 * works whether or not the R class declares it.
 */
package app.messenger;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * Logging of the crash-reporting helpers. Messages go to logcat only while the app is debuggable,
 * errors always; also reads the build id string those helpers store in the app's resources.
 */
final class AppLog {
    private static final String TAG = "AppLog";
    private static final String BUILD_ID_RESOURCE = "com.crashlytics.android.build_id";

    private AppLog() {
    }

    /**
     * A null context counts as not debuggable, so info() then logs nothing.
     */
    static boolean isDebuggable(Context context) {
        return context != null
                && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static void info(Context context, String message) {
        if (isDebuggable(context)) {
            Log.i(TAG, message);
        }
    }

    static void error(Context context, String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    /**
     * The build id string resource, or null when the app defines none.
     */
    static String readStoredValue(Context context) {
        int id = context.getResources().getIdentifier(BUILD_ID_RESOURCE, "string", context.getPackageName());
        // getIdentifier returns 0 when no string of that name exists in the package.
        return id != 0 ? context.getString(id) : null;
    }
}
