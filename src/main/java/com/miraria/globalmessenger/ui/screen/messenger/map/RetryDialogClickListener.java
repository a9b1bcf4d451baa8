/*
 * Maps the retry dialog's buttons to finishing the activity or repeating the load held by
 * RefreshFailureCallback.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map;

import android.content.DialogInterface;

class RetryDialogClickListener implements DialogInterface.OnClickListener{

    final RefreshFailureCallback callback;

    RetryDialogClickListener(RefreshFailureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the negative button finishes; any other button retries.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            callback.owner.finish();
        } else {
            callback.owner.loadMapPage(callback.roomKey, callback.isAdmin);
        }
    }
}
