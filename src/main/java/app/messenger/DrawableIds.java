/*
 * Non-instantiable holder that re-exposes the fl_placeholder_bg drawable resource id from R.
 */
package app.messenger;

import com.miraria.bravotalk.R;

/** Drawables of the media chooser. */
public final class DrawableIds {
    public static final int fl_placeholder_bg = R.drawable.fl_placeholder_bg;

    private DrawableIds() {
    }
}
