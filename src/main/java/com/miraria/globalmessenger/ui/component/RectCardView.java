/*
 * Forces its height to a fixed multiple of the width it is offered, with the ratio taken from two
 * integer resources as height divided by width. Both dimensions are then passed to the children as
 * exact sizes.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.miraria.bravotalk.R;

public class RectCardView extends RelativeLayout {
    private float aspectRatio;
    public RectCardView(Context context){
        this(context, null, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example: resources giving a height of 3 and a width of 4 produce a ratio of 0.75, so a
        // width of 400 becomes a height of 300; fractional results are truncated. The width
        // resource must be nonzero.
        int height = (int) (width * aspectRatio);
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
    }

    public RectCardView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }
    public RectCardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.aspectRatio = ((float) context.getResources().getInteger(R.integer.chat_theme_background_height))*1.0f /
                ((float) context.getResources().getInteger(R.integer.chat_theme_background_width))*1.0f;
    }
}
