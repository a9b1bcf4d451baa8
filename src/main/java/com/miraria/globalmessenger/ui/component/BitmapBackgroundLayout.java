/*
 * Paints a white background and, when a bitmap is set, stretches the whole bitmap over the layout
 * from a top offset down to its bottom edge. The offset is recomputed on every draw. setBitmap
 * swaps the image and requests a redraw, and recycleBitmap frees it so drawing falls back to plain
 * white.
 */
package com.miraria.globalmessenger.ui.component;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.FrameLayout;

public class BitmapBackgroundLayout extends FrameLayout{

	private Context context;
	private Bitmap bitmap;
	private Rect srcRect = new Rect();
	private Rect destRect = new Rect();
	
	/**
	 * Returns the content view's top minus the top of the window's visible frame. The stored
	 * context must be an Activity, or the cast throws ClassCastException.
	 */
	private int getStatusBarHeight() { 
		  Rect rectangle = new Rect();
		    Window window = ((Activity)context).getWindow();
		    window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		    int statusBarHeight = rectangle.top;
		    int contentViewTop = 
		         window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		    int titleBarHeight = contentViewTop - statusBarHeight;
		return titleBarHeight; 
	}
	
	/**
	 * The field is nulled after recycling so onDraw never draws a recycled bitmap.
	 */
	public void recycleBitmap() { 
		if (bitmap != null) bitmap.recycle();
		bitmap = null;
	}
	
	@Override
	 protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (bitmap != null) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int thisWidth = getWidth();
			int thisHeight = getHeight();
			srcRect.set(0, 0, width, height);
			destRect.set(0,getStatusBarHeight(),thisWidth, thisHeight);
			canvas.drawBitmap(bitmap, srcRect, destRect, null);
		}
		 super.onDraw(canvas);
	}
	
	/**
	 * The previous bitmap is not recycled here, so whoever set it still owns it.
	 */
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// Trigger a redraw of the view.
        invalidate();
	}

	protected BitmapBackgroundLayout() {
		super(null);
	}

	public BitmapBackgroundLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
}
