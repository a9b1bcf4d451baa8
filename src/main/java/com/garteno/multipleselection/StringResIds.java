/*
 * Exposes three string resource ids as constants, each copied from the generated R.string field of
 * the same name.
 */
package com.garteno.multipleselection;

import com.miraria.bravotalk.R;

/**
 * String ids used by this module, next to LayoutIds and ResourceIds; they take the values generated
 * for the same names.
 */
public final class StringResIds {

    public static final int empty_directory = R.string.empty_directory;
    public static final int alert_selector_permission_title = R.string.alert_selector_permission_title;
    public static final int alert_selector_writer_storage_permission_content = R.string.alert_selector_writer_storage_permission_content;

    /**
     * Private so the holder is never instantiated.
     */
    private StringResIds() {
    }
}
