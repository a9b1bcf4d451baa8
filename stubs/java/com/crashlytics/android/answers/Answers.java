// Stand-in for Crashlytics Answers (com.crashlytics.sdk.android:answers): not the real kit. It
// collects and sends no events; it only names itself as a kit.
package com.crashlytics.android.answers;

import android.util.Log;

import app.messenger.Kit;

public class Answers extends Kit<Boolean> {
    @Override
    protected Boolean initialize() {
        Log.i("Answers", "Answers stand-in: no events are sent");
        return Boolean.TRUE;
    }

    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:answers";
    }

    @Override
    public String getVersion() {
        // A fixed placeholder; the real kit reports its build version.
        return "stand-in";
    }
}
