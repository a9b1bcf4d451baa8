/*
 * Puts an equal gap around and between RecyclerView items. Each item gets half the spacing on
 * every side, and the list gets the same half as padding. Adjacent items therefore end up one full
 * spacing apart, and the edge items sit one spacing from the border.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int halfSpacing;

    public SpacingItemDecoration(int spacing) {
        // Integer division: a spacing of 9 gives 4 per side.
        this.halfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the left padding is compared, to avoid setting padding on every offset call.
        // Clipping is turned off so items can scroll into the padding.
        if (parent.getPaddingLeft() != halfSpacing) {
            parent.setPadding(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
            parent.setClipToPadding(false);
        }

        outRect.top = halfSpacing;
        outRect.bottom = halfSpacing;
        outRect.left = halfSpacing;
        outRect.right = halfSpacing;
    }
}
