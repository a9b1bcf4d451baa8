/*
 * Frame view whose height follows the soft keyboard: updateHeight resizes it and plays a slide-up
 * animation, and dismiss collapses it to zero. Two flags, opened and shown, track its state.
 * Callers can also set these flags directly. Both methods change the existing layout params, so
 * the view must already be in a parent that gave it params.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.Logger2;

public class KBView extends FrameLayout {
    private int keyboardHeight;
    private boolean opened = false;
    private boolean shown = false;

    public boolean isOpened() {
        return opened;
    }

    public KBView(@NonNull Context context) {
        this(context, null, 0);
    }

    public KBView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KBView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs);
    }

    public void updateHeight(int height, boolean isAppearKeyboard) {

        // opened becomes the inverse of the flag, so passing true marks the panel as not opened.
        // shown is left as it was.
        this.opened = !isAppearKeyboard;

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = height;
        this.setLayoutParams(layoutParams);

        // The animation restarts on every call, even when the height is unchanged.
        this.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_up));

        // Records the height that was applied, which getKBHeight later returns.
        keyboardHeight = layoutParams.height;
        Logger2.logDebug("KBVIEW HEIGHT", "keyboard height = " + keyboardHeight);
    }

    public void dismiss() {
        Logger2.logDebug("KBVIEW dismiss", "");
        this.opened = false;
        // dismiss is the only method here that clears shown; otherwise shown changes only through
        // setShow.
        this.shown = false;

        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = 0;

        // Reset before the layout change so getKBHeight already reads 0.
        keyboardHeight = layoutParams.height;

        this.setLayoutParams(layoutParams);

    }

    public boolean isShow() {
        return shown;
    }

    public int getKBHeight() {
        return keyboardHeight;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setShow(boolean shown) {
        this.shown = shown;
    }
}
