/*
 * A SwipeRefreshLayout that also acts as a nested-scrolling child: during a vertical drag it
 * offers the movement to a nested-scrolling parent before its own pull-to-refresh handling sees
 * it. onInterceptTouchEvent tracks one pointer. It starts the nested scroll on DOWN, turns
 * movement beyond the touch slop into pre-scroll and scroll dispatches on MOVE, and stops on UP or
 * CANCEL. Every NestedScrollingChild method here forwards to one lazily created
 * NestedScrollingChildHelper.
 */
package com.miraria.core.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;
import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;

public class NestSwipeRefreshLayout extends SwipeRefreshLayout implements NestedScrollingChild {
    private int touchSlop;
    private float lastMotionY;
    /**
     * Id of the pointer tracked since DOWN, or -1 when no gesture is tracked.
     */
    private int activePointerId = -1;
    /**
     * Reused output array; index 1 receives the vertical amount the parent consumed.
     */
    private final int[] parentScrollConsumed = new int[2];
    /**
     * Reused output array; index 1 receives how far this view shifted vertically in its window.
     */
    private final int[] parentOffsetInWindow = new int[2];
    /**
     * Set once movement passes the touch slop, and reset on DOWN, UP and CANCEL.
     */
    private boolean isBeingDragged = false;
    private NestedScrollingChildHelper childHelper;

    public NestSwipeRefreshLayout(Context context) {
        this(context, null);
        int progressRingColor = ContextCompat.getColor(context, R.color.ht_common_control_color_default);
        // Progress colours: the control colour first and last, the toolbar colour between.
        setColorSchemeColors(progressRingColor, ContextCompat.getColor(context, R.color.ht_common_toolbar_color_default), progressRingColor);
    }

    public NestSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int progressRingColor = ContextCompat.getColor(context, R.color.ht_common_control_color_default);
        setColorSchemeColors(progressRingColor, ContextCompat.getColor(context, R.color.ht_common_toolbar_color_default), progressRingColor);
        // Without this the helper starts no nested scroll and dispatches nothing to a parent.
        this.setNestedScrollingEnabled(true);
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Minimum movement in pixels, scaled for the screen, before a move counts as a drag.
        touchSlop = vc.getScaledTouchSlop();
    }

    /**
     * Returns the pointer's y, or -1 when the event does not contain that pointer. Callers treat
     * -1 as a signal to stop handling.
     */
    private float getMotionEventY(MotionEvent ev, int activePointerId) {
        int index = MotionEventCompat.findPointerIndex(ev, activePointerId);

        if (index < 0) {
            return -1f;
        }

        return MotionEventCompat.getY(ev, index);
    }

    /**
     * Created on first use rather than in the field declaration, so any override reached during
     * the superclass constructor still finds a helper.
     */
    private NestedScrollingChildHelper getHelper() {
        if (this.childHelper == null) {
            this.childHelper = new NestedScrollingChildHelper(this);
        }
        return childHelper;
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return getHelper().dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return getHelper().dispatchNestedPreFling(velocityX, velocityY);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return getHelper().dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return getHelper().dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return getHelper().hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return getHelper().isNestedScrollingEnabled();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = MotionEventCompat.getActionMasked(ev);
        if (action == MotionEvent.ACTION_DOWN) {
            // Only the first pointer is tracked, and its id is kept for later MOVE events.
            activePointerId = MotionEventCompat.getPointerId(ev,0);
            float y = getMotionEventY(ev, activePointerId);
            if (y == -1) {
                return false;
            }
            lastMotionY = y;
            // Starts a vertical nested scroll for the new gesture. super also sees the DOWN so its
            // own gesture state starts fresh.
            startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
            super.onInterceptTouchEvent(ev);
            isBeingDragged = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (activePointerId == -1) {
                return false;
            }

            float y = getMotionEventY(ev, activePointerId);
            if (y == -1) {
                return false;
            }
            // Positive when the finger moves up: lastMotionY 500 and y 480 give dy 20, which would
            // start a drag if the slop were 16.
            int dy = (int) (lastMotionY - y);

            // Once the movement since DOWN reaches the touch slop, the gesture stays a drag until
            // UP or CANCEL.
            if (Math.abs(dy) >= touchSlop) {
                isBeingDragged = true;
            }
            // Before the drag starts, lastMotionY stays at the DOWN position, so dy measures total
            // travel. After that it measures the step since the last MOVE.
            if (isBeingDragged) {
                lastMotionY = y;
            }

            if (isBeingDragged) {
                // dispatchNestedPreScroll reports true when the parent consumed part of dy. The
                // parent's share is removed, the rest is offered as unconsumed scroll, and the
                // window shift is subtracted from lastMotionY so the next dy is measured in the
                // moved view's coordinates.
                if (dispatchNestedPreScroll(0, dy, parentScrollConsumed, parentOffsetInWindow)) {
                    lastMotionY -= parentOffsetInWindow[1];

                    dy -= parentScrollConsumed[1];
                    ev.offsetLocation(0,parentScrollConsumed[1]);

                    if (dispatchNestedScroll(0,0,0,dy, parentOffsetInWindow)) {
                        lastMotionY -= parentOffsetInWindow[1];
                        ev.offsetLocation(0, parentOffsetInWindow[1]);
                    }
                    // Returning false leaves the event with the child views and skips super, so
                    // the refresh gesture does not act on movement the parent took.
                    return false;
                }
            }

            // If not dragging, or the parent took nothing, the normal refresh interception
            // decides.
            return super.onInterceptTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_CANCEL) {
            // Ends the nested scroll and clears tracking so the next gesture starts from DOWN.
            stopNestedScroll();
            activePointerId = -1;
            isBeingDragged = false;
            return super.onInterceptTouchEvent(ev);
        } else if (action == MotionEvent.ACTION_UP) {
            // Same reset as CANCEL at the end of a normal gesture.
            stopNestedScroll();
            activePointerId = -1;
            isBeingDragged = false;
            return super.onInterceptTouchEvent(ev);
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        getHelper().setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return getHelper().startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        getHelper().stopNestedScroll();
    }
}
