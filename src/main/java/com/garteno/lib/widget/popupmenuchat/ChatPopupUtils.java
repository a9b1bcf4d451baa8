/*
 * Removes whichever of the three tagged popup fragments are present in a FragmentActivity. It
 * skips all of them when the activity is of another type, is finishing, or has already saved its
 * state.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** Closes the contact/photo/video popup a screen shows over its content ("TAG_POPUP_*" fragments). */
public final class ChatPopupUtils {
    private static final String[] POPUP_TAGS = {"TAG_POPUP_USER", "TAG_POPUP_PHOTO", "TAG_POPUP_VIDEO"};

    private ChatPopupUtils() {
    }

    public static void dismiss(Activity activity) {
        if (!(activity instanceof FragmentActivity) || activity.isFinishing()) return;
        FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
        // Once state is saved, nothing is removed and any open popup stays.
        if (manager.isStateSaved()) return;
        for (String tag : POPUP_TAGS) {
            Fragment popup = manager.findFragmentByTag(tag);
            if (popup != null) {
                // Each popup found is removed in its own transaction, which runs asynchronously
                // after this method returns.
                manager.beginTransaction().remove(popup).commitAllowingStateLoss();
            }
        }
    }
}
