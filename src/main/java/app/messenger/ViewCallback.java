/*
 * ResultSubscriber that, once the delegate is available, replaces the frame's children with the
 * delegate's newly created view. The constructor captures the onCreateView arguments so they can
 * be passed on later, when apply runs.
 */
package app.messenger;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.LifecycleDelegate;

/**
 * Puts the delegate's view into the holder's frame, replacing whatever (an error view) it held.
 */
final class ViewCallback implements ResultHolder.ResultSubscriber {
    private final ResultHolder holder;
    private final FrameLayout frame;
    private final LayoutInflater inflater;
    private final ViewGroup container;
    private final Bundle savedState;

    ViewCallback(ResultHolder holder, FrameLayout frame, LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        this.holder = holder;
        this.frame = frame;
        this.inflater = inflater;
        this.container = container;
        this.savedState = savedState;
    }

    @Override
    public final int getLevel() {
        return 2;
    }

    @Override
    public final void apply(LifecycleDelegate component) {
        // The frame is emptied first so the delegate's view is its only child; otherwise the new
        // view would be added next to the old contents.
        this.frame.removeAllViews();
        this.frame.addView(component.onCreateView(this.inflater, this.container, this.savedState));
    }
}
