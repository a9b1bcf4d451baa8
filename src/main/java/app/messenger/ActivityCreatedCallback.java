/*
 * Wraps an activity-created event as a deferred callback: the constructor captures the activity
 * and its saved state, and execute later forwards them to the owner's callback with the inherited
 * timestamp.
 */
package app.messenger;

import android.app.Activity;
import android.os.Bundle;

final class ActivityCreatedCallback extends Activities.ActivityCallback {

    private final Activities.ActivityOwner owner;
    private final Activity activity;
    private final Bundle savedState;

    ActivityCreatedCallback(Activities.ActivityOwner owner, Activity activity, Bundle savedState) {
        // ActivityCallback is an inner class of Activities, so its owning Activities instance must
        // be named in this qualified superclass constructor call.
        owner.activities.super();
        this.owner = owner;
        this.activity = activity;
        this.savedState = savedState;
    }

    @Override
    final void execute() {
        owner.activities.callback.onActivityCreated(ObjectWrapper.wrap(activity), savedState, timestamp);
    }
}
