/*
 * A GridView that measures itself at its full content height instead of scrolling within a bounded
 * height.
 */
package com.garteno.lib.widget.typecellchat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

public class NonScrollableGridView extends GridView {
    public NonScrollableGridView(Context context) {
        this(context, null, 0);
    }

    public NonScrollableGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors delegate here with defStyle 0. Only context and attrs reach the
     * superclass.
     */
    public NonScrollableGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with a huge bound lets the grid report its whole content height.
        // Integer.MAX_VALUE >> 2 is 536870911, which stays clear of the two high bits that
        // MeasureSpec uses for the mode.
        int heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec_custom);
        ViewGroup.LayoutParams params = getLayoutParams();
        // Layout params must exist when the grid is measured.
        params.height = getMeasuredHeight();
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
    }



}
