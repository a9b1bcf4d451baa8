/*
 * Queued step for a ResultHolder: when apply runs with the lifecycle delegate, it calls onCreate
 * with the saved-state bundle given at construction.
 */
package app.messenger;

import android.os.Bundle;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Passes the create bundle on to the delegate once it exists.
 */
final class CreateCallback implements ResultHolder.ResultSubscriber {
    private final ResultHolder holder;
    private final Bundle savedState;

    CreateCallback(ResultHolder holder, Bundle savedState) {
        this.holder = holder;
        this.savedState = savedState;
    }

    /**
     * Fixed level 1, shared with DestroyCallback; DestroyViewCallback reports 2.
     */
    @Override
    public final int getLevel() {
        return 1;
    }

    @Override
    public final void apply(LifecycleDelegate component) {
        component.onCreate(this.savedState);
    }
}
