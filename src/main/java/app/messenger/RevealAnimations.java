/*
 * Builds circular reveal animations for a material CircularRevealWidget, plus a listener that
 * manages its reveal cache. The ObjectAnimator drives the widget's CIRCULAR_REVEAL property toward
 * the target center and radius. On API 21 and above, a platform circular reveal runs alongside it,
 * starting from the radius in the widget's current RevealInfo. The listener from
 * createRevealListener builds the cache when the animation starts and destroys it when it ends.
 */
package app.messenger;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;

import com.google.android.material.circularreveal.CircularRevealWidget;

public final class RevealAnimations {

    public static Animator createRevealAnimator(CircularRevealWidget view, float cx, float cy, float radius) {
        // Animates from the widget's current reveal state to a RevealInfo at (cx, cy) with the
        // given radius.
        Animator reveal = ObjectAnimator.ofObject(view, CircularRevealWidget.CircularRevealProperty.CIRCULAR_REVEAL, CircularRevealWidget.CircularRevealEvaluator.CIRCULAR_REVEAL, new CircularRevealWidget.RevealInfo[] { new CircularRevealWidget.RevealInfo(cx, cy, radius) });
        // ViewAnimationUtils.createCircularReveal exists only from API 21, so older devices get
        // the property animation alone.
        if (Build.VERSION.SDK_INT >= 21) {
            CircularRevealWidget.RevealInfo info = view.getRevealInfo();
            if (info != null) {
                // This cast requires the widget to be a View, and the center is truncated to whole
                // pixels, so 10.7 becomes 10.
                Animator circularReveal = ViewAnimationUtils.createCircularReveal((View)view, (int)cx, (int)cy, info.radius, radius);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(reveal, circularReveal);
                return animatorSet;
            } else {
                // On API 21 and above, callers must set the widget's RevealInfo before asking for
                // this animator.
                throw new IllegalStateException("Caller must set a non-null RevealInfo before calling this.");
            }
        } else {
            return reveal;
        }
    }

    public static Animator.AnimatorListener createRevealListener(final CircularRevealWidget reveal) {
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                reveal.destroyCircularRevealCache();
            }

            @Override
            public void onAnimationStart(Animator animation) {
                reveal.buildCircularRevealCache();
            }
        };
    }
}
