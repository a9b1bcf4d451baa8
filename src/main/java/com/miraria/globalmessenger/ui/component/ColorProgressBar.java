/*
 * Spinner that always runs indeterminate and takes the theme's colorAccent as its tint when that
 * resolves to a plain colour; otherwise the style's own tint stays.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

/**
 * An indeterminate spinner tinted with the theme's accent colour.
 */
public class ColorProgressBar extends ProgressBar {

    public ColorProgressBar(Context context) {
        this(context, null);
    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public ColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
        TypedValue value = new TypedValue();
        // The type check rejects results that are not colour integers, such as a colour state list
        // file, whose data would not be a colour.
        if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            setIndeterminateTintList(ColorStateList.valueOf(value.data));
        }
    }
}
