/*
 * Detects the soft keyboard from layout passes. On each global layout it compares the window's
 * visible frame with the root view's height, and it notifies listeners only when the state or the
 * height changes. The constructor registers the observer at once. Removing the last listener
 * unregisters it, and adding a listener to an empty list registers it again.
 */
package app.messenger;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches a root view's layout and tells its listeners when the soft keyboard appears (with its
 * height) or goes away: the keyboard counts as shown while the visible part of the window is
 * more than 15% shorter than the root view.
 */
public class KeyboardObserver implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface Listener {
        void onKeyboardShown(int height);

        void onKeyboardHidden();
    }

    private final View root;
    private final List<Listener> listeners = new ArrayList<>();
    private boolean shown;
    private int lastHeight;

    public KeyboardObserver(View root) {
        this.root = root;
        root.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            if (listeners.isEmpty()) {
                ViewTreeObserver observer = root.getViewTreeObserver();
                // Removing before adding prevents a double registration while the constructor's
                // registration is still active.
                observer.removeOnGlobalLayoutListener(this);
                observer.addOnGlobalLayoutListener(this);
            }
            listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }

    public boolean isKeyboardShown() {
        return shown;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        root.getWindowVisibleDisplayFrame(visible);
        int total = root.getRootView().getHeight();
        // For example, a 2000-pixel root whose visible frame ends at 1200 gives 800, which is
        // above the 300 threshold, so the keyboard counts as shown.
        int keyboard = total - visible.bottom;
        boolean nowShown = total > 0 && keyboard > total * 0.15f;
        // A new height while the keyboard is already shown is reported again through
        // onKeyboardShown.
        if (nowShown && (!shown || keyboard != lastHeight)) {
            shown = true;
            lastHeight = keyboard;
            // Iterating over a copy lets a listener add or remove listeners from inside its
            // callback.
            for (Listener l : new ArrayList<>(listeners)) l.onKeyboardShown(keyboard);
        } else if (!nowShown && shown) {
            shown = false;
            lastHeight = 0;
            for (Listener l : new ArrayList<>(listeners)) l.onKeyboardHidden();
        }
    }
}
