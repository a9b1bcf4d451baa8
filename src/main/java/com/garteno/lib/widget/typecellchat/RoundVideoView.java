/*
 * Clips its children (a video, its thumbnail and overlays) to a rounded rectangle the size of the
 * view. The clip path is built in onSizeChanged and applied around the children's drawing in
 * dispatchDraw. The nested RoundedFramlayout sets the radius to half the shorter side before that
 * path is built, which turns the clip into a circle or pill.
 */
package com.garteno.lib.widget.typecellchat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Frame around a chat video that clips the video and its overlays to rounded corners.
 */
public class RoundVideoView extends FrameLayout {
    /**
     * Built only in onSizeChanged and reused on every draw, so no path is allocated while drawing.
     */
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float radius;

    public RoundVideoView(Context context) {
        this(context, null);
    }

    public RoundVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The default radius is 8dp converted to pixels; at a density of 2.0 it is 16px.
        radius = 8 * context.getResources().getDisplayMetrics().density;
        // View groups skip their own drawing by default, and this flag turns that off.
        setWillNotDraw(false);
    }

    /**
     * The clip path is rebuilt only in onSizeChanged, so a new radius reaches the clip at the next
     * size change. invalidate() alone redraws with the path that already exists.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds.set(0, 0, w, h);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Saving and then restoring to this count limits the clip to the children's drawing, so
        // whatever the parent draws afterwards is not clipped.
        int save = canvas.save();
        // The path stays empty until the first onSizeChanged, and the children draw unclipped
        // until then.
        if (!clipPath.isEmpty()) {
            canvas.clipPath(clipPath);
        }
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /** The round frame used for the play button over a video thumbnail. */
    public static class RoundedFramlayout extends RoundVideoView {

        public RoundedFramlayout(Context context) {
            super(context);
        }

        public RoundedFramlayout(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RoundedFramlayout(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Half the shorter side makes the corners meet: a 48x48 view gets radius 24 and
            // becomes a circle, while 100x40 gets radius 20 and becomes a pill. This has to run
            // before super.onSizeChanged, because that call builds the path from the current
            // radius.
            setRadius(Math.min(w, h) / 2f);
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
