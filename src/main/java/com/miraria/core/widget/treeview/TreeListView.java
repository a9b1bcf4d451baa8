/*
 * ListView that accepts only AbstractTreeAdapter instances and tells the adapter whether to render
 * in NORMAL or SELECTOR mode. The mode comes from the first boolean of the org_tree_attrs styled
 * attributes when the view is built from XML, and is NORMAL otherwise. Because the constructor
 * fixes displayMode, setAdapter can hand it to the adapter before the list first asks for rows.
 */
package com.miraria.core.widget.treeview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miraria.globalmessenger.R;

public class TreeListView extends ListView {

    public static enum DisplayMode {
        NORMAL, SELECTOR
    };

    private AbstractTreeAdapter adapter;
    protected DisplayMode displayMode;

    public TreeListView(Context context) {
        this(context, null, 0);
    }

    public TreeListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {

        // Any other ListAdapter, and null, fails with a RuntimeException instead of being shown.
        if (adapter instanceof AbstractTreeAdapter == false) {
            throw new RuntimeException("Adapter must instance AbstractTreeViewAdapter");
        }

        this.adapter = (AbstractTreeAdapter) adapter;
        // The mode is pushed before super.setAdapter so the first getView calls already see it.
        this.adapter.setDisplayMode(displayMode);

        super.setAdapter(this.adapter);
    }

    public TreeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        if (attrs != null) {

            TypedArray styledArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.org_tree_attrs, defStyle, 0);

            boolean isSelector = styledArray.getBoolean(0, false);
            displayMode = (isSelector == true) ? DisplayMode.SELECTOR : DisplayMode.NORMAL;
            styledArray.recycle();

        } else {
            // Built from code with no attributes, the list falls back to NORMAL.
            displayMode = DisplayMode.NORMAL;
        }
    }
}
