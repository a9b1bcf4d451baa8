/*
 * Handles the buttons of the failed-token dialog: no finishes the map screen, yes calls loadMap
 * again with the room key and admin flag stored in the callback.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map;

import android.content.DialogInterface;

class TokenErrorDialogListener implements DialogInterface.OnClickListener {

    final TokenFailureCallback callback;

    TokenErrorDialogListener(TokenFailureCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            callback.activity.finish();
        } else {
            callback.activity.loadMap(callback.roomKey, callback.isAdmin);
        }
    }
}
