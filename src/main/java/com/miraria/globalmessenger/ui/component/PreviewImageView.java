/*
 * Adds no behaviour to AppCompatImageView. All three constructors end in the two-argument
 * superclass constructor, so the defStyle argument is dropped.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class PreviewImageView extends AppCompatImageView {
    public PreviewImageView(Context context) {
        this(context, null, 0);
    }

    public PreviewImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PreviewImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
    }

}
