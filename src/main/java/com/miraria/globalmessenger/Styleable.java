/*
 * Re-exports the generated R.styleable arrays under the names the custom views use; each field
 * refers to the same array instance as R, not a copy.
 */
package com.miraria.globalmessenger;

import com.miraria.bravotalk.R;

/**
 * Attribute sets of the app's custom views, as declared in res/values/attrs_home.xml. Each view
 * reads its first attribute by index 0.
 */
public final class Styleable {
    /** listMaxHeight (dimension): the highest the list may grow. */
    public static final int[] MaxHeightListView = R.styleable.MaxHeightListView;
    /** whisperEditing (boolean): the attachment view starts in editing mode. */
    public static final int[] whisper_attrs = R.styleable.whisper_attrs;
    /** userListMaxHeight (dimension): the highest the member list may grow. */
    public static final int[] UserListInRoomView = R.styleable.UserListInRoomView;

    private Styleable() {
    }
}
