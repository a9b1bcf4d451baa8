package com.crashlytics.android;

import android.content.Context;

import app.messenger.gj;

class XWIp implements CrashlyticsInitProvider.NUL {
    @Override
    public boolean NUL(Context context) {
        // The answer comes entirely from the object returned for this context; this class adds no
        // logic of its own.
        return gj.NUL(context).CGIN();
    }
}
