/*
 * Non-instantiable holder that re-exposes the image_thumbnail_size dimension resource id from R.
 */
package app.messenger;

import com.miraria.bravotalk.R;

/** Dimensions of the media thumbnails. */
public final class Dimens {
    public static final int image_thumbnail_size = R.dimen.image_thumbnail_size;

    private Dimens() {
    }
}
