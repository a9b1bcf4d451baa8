/*
 * Adds swipe-to-dismiss behaviour to a single view as its touch listener. A press starts velocity
 * tracking only when the callback allows dismissal, and a mostly horizontal move past the touch
 * slop turns into a swipe that drags the view sideways and fades it. On release the view either
 * slides off and collapses or animates back into place. After the collapse the callback is told,
 * and the view's alpha, translation and height are restored. The tracker, down position, offset
 * and swiping flag are per-gesture state, reset on release or cancel.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;

public class SwipeDismissListener implements View.OnTouchListener {
    // Cached ViewConfiguration and system-wide constant values
    private int touchSlop;
    /**
     * Set to sixteen times the system minimum, so only a fast flick counts as a dismissing fling.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;
    private long animationDuration;
    private View view;
    private SwipeCallback callback;

    // Fixed properties
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    private Object token;

    // Transient properties
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * Plus or minus touchSlop, matching the drag direction; subtracted from the translation so the
     * view starts moving from zero rather than jumping by the slop distance.
     */
    private int slopSign;
    private VelocityTracker velocityTracker;
    /**
     * Last horizontal drag distance; zero outside a swipe.
     */
    private float offsetX;

    /**
     * The callback interface used to notify the caller of swipes.
     */
    public interface SwipeCallback {
        /**
         * Called to determine whether the given token can be dismissed.
         */
        boolean canDismiss(Object token);

        /**
         * Called once the view has been swiped away and collapsed.
         *
         * @param listView The dismissed view.
         * @param token    The token passed to the constructor.
         */
        void onDismissed(View listView, Object token);
    }

    /**
     * Constructs a new swipe-to-dismiss touch listener for the given view.
     *
     * @param view
     *            The view to make dismissable.
     * @param token
     *            An object passed back to the callback.
     * @param callback
     *            The callback to trigger when the user has swiped the view away.
     */
    public SwipeDismissListener(View view, Object token, SwipeCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.animationDuration = view.getContext().getResources()
                .getInteger(android.R.integer.config_shortAnimTime);
        this.view = view;
        this.token = token;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // offset because the view is translated during swipe
        event.offsetLocation(offsetX, 0);
        // The width is read lazily on the first touch, since the view may not be laid out when the
        // listener is built; until then it stays at 1.
        if (viewWidth < 2) {
            viewWidth = this.view.getWidth();
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                // When dismissal is refused no tracker is obtained, so every later case sees a
                // null tracker and does nothing.
                if (callback.canDismiss(token)) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                // Returning false lets the view's own handling, such as press highlighting and
                // clicks, see the down event.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = event.getRawX() - downX;
                velocityTracker.addMovement(event);
                // Velocities are computed in pixels per second.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Drag rule: on a 400-pixel-wide view, a release 250 pixels left of the press
                // while swiping dismisses leftwards, because 250 exceeds 400 / 2 = 200.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // For a fling, the direction follows the velocity rather than the drag
                    // distance.
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                // The view slides a full width off in the chosen direction while fading out, and
                // the height collapse starts only when that animation ends.
                if (dismiss) {
                    // dismiss
                    view.animate()
                            .translationX(dismiss ? (dismissRight ? viewWidth : -viewWidth) : 0)
                            .alpha(0)
                            .setDuration(animationDuration)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    collapseAndDismiss();
                                }
                            });
                } else if (swiping) {
                    // cancel
                    view.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(animationDuration)
                            .setListener(null);
                }
                // The tracker goes back to the pool and all gesture state is cleared, so the next
                // press starts fresh.
                velocityTracker.recycle();
                velocityTracker = null;
                offsetX = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // A cancelled gesture restores position and opacity whether or not a swipe had
                // started.
                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(animationDuration)
                        .setListener(null);
                velocityTracker.recycle();
                velocityTracker = null;
                offsetX = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                float deltaX = event.getRawX() - downX;
                float deltaY = event.getRawY() - downY;
                // A swipe starts once the horizontal distance exceeds the touch slop while the
                // vertical distance stays under half of it, so mostly vertical drags are left
                // alone.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    slopSign = (deltaX > 0 ? touchSlop : -touchSlop);
                    // Stops ancestor views, such as a scrolling container, from intercepting the
                    // rest of the gesture.
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel the view's own touch handling (un-highlighting it)
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    // The copied event is turned into a cancel so the view drops its pressed state
                    // and does not treat the release as a click.
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                            (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    this.view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    offsetX = deltaX;
                    // Example: with a touch slop of 8 and a 20-pixel drag to the right, the view
                    // is translated by 12.
                    this.view.setTranslationX(deltaX - slopSign);
                    // Opacity falls linearly and reaches zero at half the width: on a 400-pixel
                    // view a 100-pixel drag gives 1 - 200/400 = 0.5.
                    this.view.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming moves during a swipe keeps them from the view's own touch
                    // handling.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Animates the layout height from its current value down to 1 pixel, updating the layout
     * params each frame. It then notifies the callback and puts alpha, translation and height back
     * so the view can be shown again.
     */
    private void collapseAndDismiss() {
        final ViewGroup.LayoutParams params = view.getLayoutParams();
        final int startHeight = view.getHeight();
        final int endHeight = 1;

        ValueAnimator animator = ValueAnimator.ofInt(startHeight, endHeight).setDuration(animationDuration);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The callback runs before the view is restored, while it is still collapsed and
                // transparent.
                callback.onDismissed(view, token);
                view.setAlpha(1f);
                view.setTranslationX(0);
                params.height = startHeight;
                view.setLayoutParams(params);
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The same params object is changed and reassigned each frame, so the view is laid
                // out again at the new height.
                params.height = (Integer) valueAnimator.getAnimatedValue();
                view.setLayoutParams(params);
            }
        });

        animator.start();
    }
}
