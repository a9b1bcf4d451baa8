/*
 * Horizontal scroll container that checks each touch against its colour picker before taking it
 * for scrolling.
 */
package com.garteno.android.painting.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

import com.garteno.android.painting.imageview.penstyle.ColorPickerView;

/**
 * Horizontal scroller around a colour picker: it scrolls the swatch row, but leaves the touch to
 * the picker while the finger is in the picker's open shade row, so sliding along the shades
 * does not scroll.
 */
public class MyScrollView extends HorizontalScrollView {
    /**
     * Until this is set, every touch is handled as in a plain HorizontalScrollView.
     */
    private ColorPickerView colorPickerView;

    public MyScrollView(Context context) {
        super(context);
    }

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorPickerView(ColorPickerView colorPickerView) {
        this.colorPickerView = colorPickerView;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // the shade row is the lower half of the open picker
        if (colorPickerView != null && colorPickerView.isTracking()
                && ev.getY() >= colorPickerView.getTop() + colorPickerView.getHeight() / 2f) {
            // Not intercepting lets the picker keep the gesture, so sliding along the shades picks
            // colours instead of scrolling; the picker is tracking only after its own down event.
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
