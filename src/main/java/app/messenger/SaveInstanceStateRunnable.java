/*
 * An ActivityCallback that, when run, passes a save-instance-state event for the captured activity
 * and bundle to the owner's callbacks, wrapping the activity with ObjectHandle.wrap.
 */
package app.messenger;

import android.app.Activity;

final class SaveInstanceStateRunnable extends LifecycleDispatcher.ActivityCallback {
    private final LifecycleDispatcher.ActivityOwner outerOwner;
    private final Activity activity;
    private final BundleReceiver bundle;

    SaveInstanceStateRunnable(LifecycleDispatcher.ActivityOwner activityOwner, Activity activity, BundleReceiver bundle) {
        // A qualified superclass constructor call that binds this inner-class instance to
        // activityOwner.activities.
        activityOwner.activities.super();
        this.outerOwner = activityOwner;
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    final void run() {
        // saveState is inherited from ActivityCallback and is not set in this class.
        this.outerOwner.activities.callbacks.onActivitySaveInstanceState(ObjectHandle.wrap(this.activity), this.bundle, this.saveState);
    }
}
