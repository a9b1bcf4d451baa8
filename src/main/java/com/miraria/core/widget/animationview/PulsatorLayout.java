/*
 * Runs an endless linear ValueAnimator from 0 to 1 whose updates store progress and invalidate the
 * view, and onDraw turns that progress into three staggered circles. start is ignored while
 * running, stop cancels and resets progress, and detaching from the window stops the animation.
 */
package com.miraria.core.widget.animationview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

/**
 * A frame that draws pulses behind its children: circles that grow from the centre to the edge
 * and fade out, a few at a time, while started.
 */
public class PulsatorLayout extends FrameLayout {
    private static final int PULSE_COUNT = 3;
    /**
     * One full grow-and-fade cycle of a single pulse, in milliseconds.
     */
    private static final long DURATION_MS = 2400;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ValueAnimator animator;
    private float progress;

    public PulsatorLayout(Context context) {
        this(context, null);
    }

    public PulsatorLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulsatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // FrameLayout skips onDraw by default; without this the pulses would never be drawn.
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public synchronized void start() {
        if (animator != null && animator.isStarted()) {
            return;
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(DURATION_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    public synchronized void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
        invalidate();
    }

    public boolean isStarted() {
        return animator != null && animator.isStarted();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while stopped, since stop sets animator to null.
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // Pulses grow to the shorter half-side, so the circles stay inside the view.
        float maxRadius = Math.min(cx, cy);
        int baseAlpha = paint.getAlpha();
        for (int i = 0; i < PULSE_COUNT; i++) {
            // Each pulse is a third of a cycle behind the one before it.
            float phase = (progress + (float) i / PULSE_COUNT) % 1f;
            // Opacity falls as the circle grows, capped at 60% of the paint's alpha: with alpha
            // 255 and phase 0.5 the alpha is 76. At progress 0.5 the three phases are 0.5, 0.833
            // and 0.167.
            paint.setAlpha((int) (baseAlpha * (1f - phase) * 0.6f));
            canvas.drawCircle(cx, cy, maxRadius * phase, paint);
        }
        // Restores the alpha so the colour set through setColor keeps its own opacity for the next
        // frame.
        paint.setAlpha(baseAlpha);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
