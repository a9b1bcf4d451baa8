/*
 * Answers the Crashlytics enabled check by asking DataCollectionArbiter, passing the given context
 * through unchanged.
 */
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.services.common.DataCollectionArbiter;

class ManifestEnabledCheckStrategy implements CrashlyticsInitProvider.EnabledCheckStrategy {
    @Override
    public boolean isCrashlyticsEnabled(Context context) {
        // The answer comes entirely from the object returned for this context; this class adds no
        // logic of its own.
        return DataCollectionArbiter.getInstance(context).isDataCollectionEnabled();
    }
}
