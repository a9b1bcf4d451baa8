/*
 * A text view that links every Linkify pattern and handles link touches itself, telling a tap from
 * a long press by timing. On ACTION_DOWN over a link it selects the link text, records the time
 * and posts a delayed LongPressRunnable. On ACTION_UP it either clicks the link or makes sure the
 * delegate hears of the long press once. onTouchEvent and the posted runnable share longPressFired
 * and lastPressTime, and both run on the view's thread. setText clears the movement method so that
 * link touches reach only this handling.
 */
package com.garteno.lib.widget.typecellchat;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import app.messenger.SpanSpacingTextView;

public class AutoLinkTextView extends SpanSpacingTextView {

    /**
     * The system long-press delay in milliseconds, read once when the class loads. It is the line
     * between a tap and a long press.
     */
    private static final long longPressTimeout = ViewConfiguration.getLongPressTimeout();

    private long lastPressTime;
    /**
     * The runnable sets this after notifying the delegate, and each ACTION_DOWN over a link clears
     * it, so the ACTION_UP branch does not notify a second time.
     */
    private boolean longPressFired;
    private AutoLinkTextView.OnLinkLongPressListener delegate;
    /**
     * A single runnable per view, so removeCallbacks can cancel the pending post by identity.
     */
    private LongPressRunnable longPressRunnable = new LongPressRunnable(this);

    private int maxLines;/*TextView设置的最大行数*/

    public AutoLinkTextView(Context context) {
        super(context);
        init();
    }

    public AutoLinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setAutoLinkMask(Linkify.ALL);/*默认展示所有可能存在的字符，链接，电话号码，邮箱，地址*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Below API 16 maxLines stays 0, so isExceedingMaxLines is true as soon as any line is
            // laid out.
            maxLines = getMaxLines();
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        CharSequence text = getText();
        if (text instanceof Spannable) {
            Spannable buffer = (Spannable) text;
            int action = event.getAction();
            // A cancelled gesture drops any pending long press and is not consumed.
            if (action == MotionEvent.ACTION_CANCEL) {
                removeCallbacks(longPressRunnable);
                return false;
            }
            // Other actions, such as ACTION_MOVE, are not consumed and leave the pending long
            // press in place.
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Converts view coordinates to layout coordinates by subtracting padding and
                // adding scroll. For example, a touch at x=50 with 16 px of left padding and no
                // scroll lands at layout x=34.
                x -= getTotalPaddingLeft();
                y -= getTotalPaddingTop();

                x += getScrollX();
                y += getScrollY();

                Layout layout = getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // The zero-length range at off returns the spans that touch that character offset.
                // When several overlap, only link[0] is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
                if (link.length == 0 && action == MotionEvent.ACTION_UP) {
                    removeCallbacks(longPressRunnable);
                }
                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        // With a 500 ms timeout, a release 300 ms after DOWN cancels the post and
                        // clicks the link, while a release at 700 ms goes to the long-press
                        // branch.
                        if (System.currentTimeMillis() - lastPressTime < longPressTimeout) {
                            removeCallbacks(longPressRunnable);
                            link[0].onClick(this);
                        } else if (!longPressFired) {
                            removeCallbacks(longPressRunnable);
                            if (delegate != null) {
                                delegate.onLinkLongPress();
                            }
                        }
                    } else {
                        longPressFired = false;
                        lastPressTime = System.currentTimeMillis();
                        postDelayed(longPressRunnable, longPressTimeout);
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }
                    // Consuming ACTION_DOWN over a link means the matching ACTION_UP is delivered
                    // to this view.
                    return true;
                }
            }
        }
        return false;
    }

    public void setDelegate(AutoLinkTextView.OnLinkLongPressListener value) {
        delegate = value;
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        // With an auto-link mask, super.setText can install a link movement method. Clearing it
        // after every setText leaves link clicks to onTouchEvent.
        setMovementMethod(null);
    }


    public interface OnLinkLongPressListener {
        void onLinkLongPress();
    }


    public boolean isExceedingMaxLines() {
        // Compares against the value captured in init, so maxLines 3 with 4 laid-out lines gives
        // true. getLineCount is 0 before layout.
        return getLineCount() > maxLines;
    }

    private static class LongPressRunnable implements Runnable {

        /**
         * Weak, so a queued post does not keep the view reachable. run does nothing once the view
         * has been collected.
         */
        WeakReference<AutoLinkTextView> viewRef;

        public LongPressRunnable(AutoLinkTextView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void run() {
            AutoLinkTextView view = viewRef.get();
            // Without a delegate nothing happens, and longPressFired stays false.
            if (view != null && view.delegate != null) {
                view.delegate.onLinkLongPress();
                view.longPressFired = true;
            }
        }
    }
}
