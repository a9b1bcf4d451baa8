/*
 * Holds the layout id for the permission dialog, which this module reads through this class; the
 * private constructor keeps it from being instantiated.
 */
package com.garteno.multipleselection;

import com.miraria.bravotalk.R;

/**
 * Layout ids used by this module, next to ResourceIds and MenuResIds. No fixed number was given for
 * these, so they take the values generated for the same names.
 */
public final class LayoutIds {

    public static final int multi_selector_permission_dialog = R.layout.multi_selector_permission_dialog;

    private LayoutIds() {
    }
}
