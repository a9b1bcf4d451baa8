/*
 * Supplies the default ImageOptions for attachment previews and the preview edge length, read from
 * the photo-cell width dimension.
 */
package com.miraria.globalmessenger;

import android.content.Context;

import com.miraria.bravotalk.R;

import app.messenger.ImageOptions;

/** Default image-loading settings for attachment previews. */
public final class ImageDefaults {

    private ImageDefaults() {
    }

    /** Placeholder while loading, error picture on failure, centre-cropped. */
    public static ImageOptions getDefaultOptions() {
        // A new ImageOptions is built on each call, so a caller may change it without affecting
        // others.
        return new ImageOptions().placeholder(R.drawable.fl_placeholder_bg).error(R.drawable.tc_bg_error_1).centerCrop();
    }

    /** Edge length in pixels of a preview picture the server renders for an attachment. */
    public static int getPreviewSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.cell_photo_size_width);
    }
}
