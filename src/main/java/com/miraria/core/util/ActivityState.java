/*
 * Decides whether a context belongs to a live activity by unwrapping ContextWrapper layers until
 * it reaches an Activity or a wrapper with no distinct base.
 */
package com.miraria.core.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Tells whether a context can still show results: false for an activity (also one wrapped in a
 * ContextWrapper) that is finishing or destroyed, true for any other context.
 */
public final class ActivityState {

    private ActivityState() {
    }

    public static boolean isContextAlive(Context context) {
        if (context == null) {
            return false;
        }
        Context current = context;
        // Stops at the first Activity, because Activity is itself a ContextWrapper and unwrapping
        // it further would lose the activity.
        while (current instanceof ContextWrapper && !(current instanceof Activity)) {
            Context base = ((ContextWrapper) current).getBaseContext();
            // A null base or one that points to itself would loop forever, so unwrapping ends
            // there and a non-activity result counts as alive.
            if (base == null || base == current) {
                break;
            }
            current = base;
        }
        if (current instanceof Activity) {
            Activity activity = (Activity) current;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }
}
