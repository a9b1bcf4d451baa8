package app.messenger;

import android.app.Activity;
import android.os.Bundle;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Passes the activity and its two bundles to the holder's callbacks once a result arrives.
 */
final class ActivityBundleCallback implements ResultHolder.ResultSubscriber {
  /**
   * Both bundles are kept as given and passed on unchanged.
   */
  final private Bundle savedState;
  final private Bundle arguments;
  final private ResultHolder holder;
  final private Activity activity;

  ActivityBundleCallback(ResultHolder result, Activity activity, Bundle savedState, Bundle arguments) {
    this.holder = result;
    this.activity = activity;
    this.savedState = savedState;
    this.arguments = arguments;
  }

  @Override
  public final int getLevel() {
    // Level 0 for this subscriber.
    return 0;
  }

  @Override
  public final void apply(LifecycleDelegate result) {
    result.onInflate(this.activity, this.savedState, this.arguments);
  }
}
