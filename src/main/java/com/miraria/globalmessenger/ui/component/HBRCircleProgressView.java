/*
 * Adds nothing to DonutProgress: each constructor passes its arguments straight to the matching
 * superclass constructor, so drawing and attributes come entirely from the library.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.util.AttributeSet;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class HBRCircleProgressView extends DonutProgress {

	public HBRCircleProgressView(Context context) {
        super(context);
    }

    public HBRCircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HBRCircleProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
	
}
