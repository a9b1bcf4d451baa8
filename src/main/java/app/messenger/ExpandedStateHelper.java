/*
 * Records whether an expandable widget is expanded and which component id it hints at, and saves
 * and restores both through a Bundle under fixed keys. The widget given to the constructor must
 * also be a View. Restoring an expanded state notifies a CoordinatorLayout parent so that views
 * depending on this one can update.
 */
package app.messenger;

import android.os.Bundle;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.IdRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.expandable.ExpandableWidget;

public final class ExpandedStateHelper {

    private final View view;

    private boolean expanded = false;

    @IdRes
    private int expandedComponentId = 0;

    public ExpandedStateHelper(ExpandableWidget view) {
        // The cast throws ClassCastException if the ExpandableWidget is not also a View.
        this.view = (View) view;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void restoreState(Bundle in) {
        // Missing keys fall back to collapsed and 0, so an empty Bundle restores the default
        // state.
        expanded = in.getBoolean("expanded", false);
        expandedComponentId = in.getInt("expandedComponentIdHint", 0);

        // Dependents are notified only for the expanded case; restoring a collapsed state leaves
        // them untouched.
        if (expanded) {
            notifyDependents();
        }
    }

    /**
     * Does nothing unless the direct parent is a CoordinatorLayout, including when the view is
     * detached and getParent returns null.
     */
    private void notifyDependents() {
        ViewParent parent = view.getParent();
        if (parent instanceof CoordinatorLayout) {
            CoordinatorLayout parentCl = (CoordinatorLayout) parent;
            parentCl.dispatchDependentViewsChanged(view);
        }
    }

    /**
     * Uses the same two keys restoreState reads, so a Bundle from here restores the same values.
     */
    public Bundle saveState() {
        Bundle out = new Bundle();

        out.putBoolean("expanded", expanded);
        out.putInt("expandedComponentIdHint", expandedComponentId);

        return out;
    }

    /**
     * Sets the ID of the component that can be expanded by this layout. Defaults to 0.
     */
    public void setExpandedComponentId(@IdRes int expandedComponentId) {
        this.expandedComponentId = expandedComponentId;
    }

    /**
     * Gets the ID of the component that can be expanded by this layout.
     * Note that this value is only a "hint" of what the ID of the expanded component is.
     * If it is not set, 0 is returned.
     */
    @IdRes
    public int getExpandedComponentId() {
        return expandedComponentId;
    }

}
