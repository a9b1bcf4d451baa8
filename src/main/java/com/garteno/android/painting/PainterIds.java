/*
 * Copies generated view ids of the painting style panels into constants of the same names, so
 * callers reach them through this class.
 */
package com.garteno.android.painting;

import com.miraria.bravotalk.R;

/** View ids inside the painting style panels. */
public final class PainterIds {
    public static final int seekBarSize = R.id.seekBarSize;
    public static final int previewLine = R.id.previewLine;
    public static final int btClearAll = R.id.btClearAll;
    public static final int colorPickerView = R.id.colorPickerView;
    public static final int mScroller = R.id.mScroller;

    private PainterIds() {
    }
}
