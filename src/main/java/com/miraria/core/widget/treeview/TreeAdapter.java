/*
 * Adapts a TreeStateManager-backed tree for display: the base class asks for folder rows through
 * getFolderView, and this class forwards that call to the subclass's getGroupView.
 */
package com.miraria.core.widget.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Tree adapter whose state is a TreeStateManager; subclasses draw folders as groups
 * (getGroupView) and leaves with getLeafView.
 */
public abstract class TreeAdapter extends AbstractTreeAdapter {

    /**
     * Kept alongside the copies handed to the base constructor, so subclasses reach the context
     * and the TreeStateManager type directly.
     */
    protected final Context treeContext;
    protected final TreeStateManager state;

    public TreeAdapter(Context context, TreeStateManager state) {
        super(context, state);
        this.treeContext = context;
        this.state = state;
    }

    /** Padding in pixels per depth step. */
    protected int getIndent() {
        // Uses the base class's unit unchanged unless a subclass overrides it.
        return getIndentUnit();
    }

    public abstract View getGroupView(Context context, View convertView, ViewGroup parent, TreeNode group, int index);

    @Override
    public View getFolderView(Context context, View convertView, ViewGroup parent, TreeNode data, int position) {
        return getGroupView(context, convertView, parent, data, position);
    }
}
