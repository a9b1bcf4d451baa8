/*
 * Watches global layout passes on a view to tell when the soft keyboard opens or closes, and
 * reports the change to registered listeners. On each pass it compares the root view height with
 * the window's visible frame. A gap at or above a dp threshold counts as open. Listeners are
 * notified only when the open or closed state flips. The constructor registers with the view tree
 * at once.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.LinkedList;
import java.util.List;

public class KeyboardHeightObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface KeyboardHeightListener {
        void onKeyboardShown(int height);

        void onKeyboardHidden();
    }

    // Minimum hidden height, in dp, that counts as an open keyboard
    private final int minKeyboardHeightDp = 100 +
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 48 : 0);


    /**
     * Subtracted, after conversion to pixels, from the hidden height so the reported keyboard
     * height leaves out the navigation bar.
     */
    private final int navigationBarHeightDp = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? 0 : 48;
    private final View view;
    private boolean keyboardOpen;

    private final List<KeyboardHeightListener> listeners = new LinkedList<>();

    public KeyboardHeightObserver(View view) {
        this(view, false);
    }

    public KeyboardHeightObserver(View view, boolean fullscreen) {
        super();
        this.view = view;
        this.view.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // Reads the platform status bar height. statusBarHeight stays 0 if the resource is not
        // found.
        int resourceId = this.view.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = this.view.getResources().getDimensionPixelSize(resourceId);
        }
    }

    public void removeListener(KeyboardHeightListener listener) {
        // The list allows duplicates, and this removes only the first matching entry.
        listeners.remove(listener);
    }

    public void addListener(KeyboardHeightListener listener) {
        listeners.add(listener);
    }

    private int statusBarHeight;

    /**
     * Reused on every layout pass rather than allocated each time.
     */
    final Rect visibleFrame = new Rect();

    @Override
    public void onGlobalLayout() {
        // The dp threshold is converted with the current display density. For example, 148 dp at
        // density 2.0 gives 296 px.
        final int heightThresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minKeyboardHeightDp, view.getResources().getDisplayMetrics());


        this.view.getWindowVisibleDisplayFrame(visibleFrame);
        final int rootViewHeight = view.getRootView().getHeight();
        final int visibleFrameHeight = visibleFrame.bottom - visibleFrame.top;

        // Example: root height 2000 and visible frame 1100 leave 900 hidden pixels. That is at
        // least 296, so the keyboard counts as open.
        final boolean keyboardOpen = rootViewHeight - visibleFrameHeight >= heightThresholdPx;

        // Continuing the example, 900 minus 96 (48 dp of navigation bar) minus a 50 px status bar
        // reports 754.
        final int keyboardHeight = rootViewHeight - visibleFrameHeight
                - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, navigationBarHeightDp, view.getResources().getDisplayMetrics())
                - statusBarHeight;


        // keyboardOpen starts false, so nothing is sent until the first pass that finds the
        // keyboard open. Repeated passes in the same state stay silent.
        if (keyboardOpen != this.keyboardOpen) {
            this.keyboardOpen = keyboardOpen;

            if (this.keyboardOpen) {
                this.notifyShown(keyboardHeight);
            } else {
                this.notifyHidden();
            }
        }
    }

    private void notifyShown(int height) {
        // Listeners are called in the order they were added, and null entries are skipped.
        for (KeyboardHeightListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardShown(height);
            }
        }
    }

    private void notifyHidden() {
        for (KeyboardHeightListener listener : listeners) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
    }
}
