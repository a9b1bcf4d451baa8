// Stand-in for CrashlyticsCore (com.crashlytics.sdk.android:crashlytics-core): not the real kit.
// It records no crashes; it only names itself as a kit.
package com.crashlytics.android.core;

import android.util.Log;

import app.messenger.Kit;

public class CrashlyticsCore extends Kit<Void> {
    @Override
    protected Void initialize() {
        Log.i("CrashlyticsCore", "CrashlyticsCore stand-in: crashes are not reported");
        return null;
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android.crashlytics-core";
    }

    @Override
    public String getVersion() {
        // A fixed placeholder; the real kit reports its build version.
        return "stand-in";
    }
}
