/*
 * A SurfaceView subclass whose three constructors all chain to the two-argument SurfaceView
 * constructor; the style argument is accepted but not passed on.
 */
package com.miraria.lib.pjsipclient.toolbox;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class FixedRatioSurfaceView extends SurfaceView {

	public FixedRatioSurfaceView(Context context) {
		this(context, null);
	}
	
	public FixedRatioSurfaceView(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}
	
	public FixedRatioSurfaceView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr);
	}
}
