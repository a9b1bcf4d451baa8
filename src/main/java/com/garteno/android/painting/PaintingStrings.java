/*
 * Copies the two permission alert string ids into constants of the same names; the class has no
 * instances.
 */
package com.garteno.android.painting;

import com.miraria.bravotalk.R;

/** Strings of the painting module; they take the values generated for the same names. */
public final class PaintingStrings {
    public static final int alert_permission_title = R.string.alert_permission_title;
    public static final int alert_writer_storage_permission_content = R.string.alert_writer_storage_permission_content;

    private PaintingStrings() {
    }
}
