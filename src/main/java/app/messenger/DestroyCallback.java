/*
 * ResultHolder step that calls onDestroy on the lifecycle delegate when applied; it reports level
 * 1, like CreateCallback.
 */
package app.messenger;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Destroys the delegate once it exists.
 */
final class DestroyCallback implements ResultHolder.ResultSubscriber {
    private final ResultHolder holder;

    DestroyCallback(ResultHolder holder) {
        this.holder = holder;
    }

    @Override
    public final int getLevel() {
        return 1;
    }

    @Override
    public final void apply(LifecycleDelegate component) {
        component.onDestroy();
    }
}
