/*
 * Enforces the cap by shrinking the incoming height spec to maxHeight while keeping the spec's
 * mode.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.miraria.globalmessenger.Styleable;

/**
 * ListView whose height is capped by a maximum height read from XML attributes.
 */
public class MaxHeightListView extends ListView {
    /**
     * Pixel value from the first styleable attribute. It is -1 when the attribute is absent, which
     * disables the cap.
     */
    private int maxHeight;

    public MaxHeightListView(Context context){
        this(context, null, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // The cap only ever shrinks the spec. With maxHeight 500, an AT_MOST 800 spec becomes
        // AT_MOST 500, while an AT_MOST 300 spec, or any spec with size 0, is left as it is.
        if (heightSize > this.maxHeight && maxHeight > 0) {
            int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, heightMode);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public MaxHeightListView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }
    /**
     * defStyle is not passed on to the superclass.
     */
    public MaxHeightListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.MaxHeightListView);
        maxHeight = a.getDimensionPixelSize(0, -1);
        a.recycle();
    }
}
