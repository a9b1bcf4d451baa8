/*
 * Copies the style window background drawable id into a constant of the same name.
 */
package com.garteno.android.painting;

import com.miraria.bravotalk.R;

/** Drawables of the painting popups. */
public final class PaintingResources {
    public static final int style_window_bg = R.drawable.style_window_bg;

    private PaintingResources() {
    }
}
