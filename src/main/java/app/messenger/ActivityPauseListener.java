/*
 * Forwards an activity pause to the lifecycle callbacks held by the owner's tracker, passing the
 * Activity wrapped by WrappedObject together with the inherited callback.
 */
package app.messenger;

import android.app.Activity;

final class ActivityPauseListener extends ActivityTracker.ActivityCallback {
    private final ActivityTracker.ActivityOwner owner;
    private final Activity activity;
    ActivityPauseListener(ActivityTracker.ActivityOwner owner, Activity activity) {
        owner.activities.super();
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    final void onPause() {
        this.owner.activities.lifecycleCallbacks.onActivityPaused(WrappedObject.wrap(this.activity), this.callback);
    }
}
