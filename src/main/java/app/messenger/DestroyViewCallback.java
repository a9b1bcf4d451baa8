/*
 * ResultHolder step that calls onDestroyView on the delegate when applied. Its level is 2, one
 * above CreateCallback and DestroyCallback.
 */
package app.messenger;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Destroys the delegate's view once the delegate exists.
 */
final class DestroyViewCallback implements ResultHolder.ResultSubscriber {
    private final ResultHolder holder;

    DestroyViewCallback(ResultHolder holder) {
        this.holder = holder;
    }

    @Override
    public final int getLevel() {
        return 2;
    }

    @Override
    public final void apply(LifecycleDelegate component) {
        component.onDestroyView();
    }
}
