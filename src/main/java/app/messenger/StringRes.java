/*
 * Re-exports one string resource id as a constant. The private constructor keeps the holder from
 * being instantiated.
 */
package app.messenger;

import com.miraria.bravotalk.R;

/** Strings of the media chooser. */
public final class StringRes {
    public static final int no_media_file_available = R.string.no_media_file_available;

    private StringRes() {
    }
}
