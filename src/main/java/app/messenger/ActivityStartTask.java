/*
 * Runs as an activity callback that reports an activity start to the tracker's lifecycle
 * callbacks, passing the unwrapped activity and the inherited savedState.
 */
package app.messenger;

import android.app.Activity;

final class ActivityStartTask extends ActivityLifecycleTracker.ActivityCallback {
    private final Activity activity;
    private final ActivityLifecycleTracker.ActivityOwner holder;

    ActivityStartTask(ActivityLifecycleTracker.ActivityOwner activityOwner, Activity activity) {
        // ActivityCallback is an inner class, so this qualified super call binds the owner's
        // activities object as its enclosing instance.
        activityOwner.activities.super();
        this.holder = activityOwner;
        this.activity = activity;
    }

    @Override
    final void run() {
        holder.activities.lifecycleCallbacks.onActivityStarted(ActivityUnwrapper.unwrap(this.activity), this.savedState);
    }
}
