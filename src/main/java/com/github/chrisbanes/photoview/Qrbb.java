/*
 * Callback interface taking an image view, a scale and a focus ratio.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface Qrbb {
    void NUL(ImageView view, float scale, float focusRatio);
}
