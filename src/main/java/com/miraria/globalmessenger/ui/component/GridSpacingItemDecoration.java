/*
 * Gives every grid item spacing on its top and left, and adds bottom spacing only to items in the
 * last row; no item gets right spacing. The constructor takes spacing before spanCount.
 */
package com.miraria.globalmessenger.ui.component;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;

    public GridSpacingItemDecoration(int spacing,int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int totalItems = state.getItemCount();
        int position = parent.getChildLayoutPosition(view);
        outRect.top = spacing;
        outRect.left = spacing;

        // Example with spanCount 3: 6 items put positions 3 to 5 in the last row, while 7 items
        // put only position 6 there, since (7 / 3) * 3 = 6. spanCount must be nonzero.
        if (totalItems % spanCount == 0) {
            if (position >= totalItems - spanCount) {
                outRect.bottom = spacing;
            } else {
                outRect.bottom = 0;
            }
        } else {
            if (position >= (totalItems / spanCount) * spanCount) {
                outRect.bottom = spacing;
            } else {
                outRect.bottom = 0;
            }
        }
    }
}
