// Stand-in for Fabric's DataCollectionArbiter (io.fabric.sdk.android): not the real class. It
// only reads the app's "firebase_crashlytics_collection_enabled" manifest meta-data (default on).
package io.fabric.sdk.android.services.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class DataCollectionArbiter {
    private static final String KEY = "firebase_crashlytics_collection_enabled";
    private static DataCollectionArbiter instance;
    private final boolean enabled;

    private DataCollectionArbiter(Context context) {
        boolean value = true;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.containsKey(KEY)) {
                value = info.metaData.getBoolean(KEY);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // keep the default
        }
        this.enabled = value;
    }

    public static synchronized DataCollectionArbiter getInstance(Context context) {
        if (instance == null) {
            instance = new DataCollectionArbiter(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Fixed at the first getInstance from the manifest; the real arbiter also honours a run-time
     * setting kept in shared preferences, which this stub lacks.
     */
    public boolean isDataCollectionEnabled() {
        return enabled;
    }
}
