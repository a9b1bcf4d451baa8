/*
 * Reports whether the app runs as an instant app. The answer is cached in static fields under the
 * class lock, so repeated calls with the same application context skip the check.
 */
package app.messenger;

import android.content.Context;
import android.content.pm.PackageManager;

public class InstantAppChecker {
    private static Context cachedContext;
    private static Boolean cachedResult;

    public static synchronized boolean isInstantApp2(Context context) {
        Context appContext = context.getApplicationContext();
        // The cache is rebuilt whenever the application context differs by reference from the
        // cached one.
        if (cachedContext == null || cachedResult == null || cachedContext != appContext) {
            cachedResult = null;
            // Before Android O there is no PackageManager call, so the answer depends on whether
            // the caller's class loader can load a runtime class by name.
            if (com.google.android.gms.common.util.PlatformVersion.isAtLeastO()) {
                PackageManager packageManager = appContext.getPackageManager();
                cachedResult = packageManager.isInstantApp();
            } else {
                try {
                    ClassLoader hostClassLoader = context.getClassLoader();
                    hostClassLoader.loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                    cachedResult = true;
                } catch (ClassNotFoundException e) {
                    cachedResult = false;
                }
            }
            cachedContext = appContext;
        }
        return cachedResult;
    }
}
