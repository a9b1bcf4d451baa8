/*
 * Holds the generated layout ids of the erase and text style panels as constants under the same
 * names.
 */
package com.garteno.android.painting;

import com.miraria.bravotalk.R;

/** Layouts of the painting style panels. */
public final class LayoutIds {
    public static final int erase_style_content_view = R.layout.erase_style_content_view;
    public static final int text_style_content_view = R.layout.text_style_content_view;

    private LayoutIds() {
    }
}
