/*
 * Static dp-to-pixel helper for the painting views; it keeps no state and has no instances.
 */
package com.garteno.android.painting;

import android.content.Context;
import android.util.TypedValue;

/**
 * Screen unit helpers for the painting popups.
 */
public final class DisplayUtil {

    private DisplayUtil() {
    }

    /** Converts density-independent pixels to whole pixels, rounded to the nearest pixel. */
    public static int dpToPx(Context context, float dp) {
        // applyDimension multiplies by the display density, so 8dp at density 2.0 gives 16 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
