/*
 * Handles a failed TokenRequest for FireMapExploreActivity: it hides the overlay, restarts the web
 * auto login when the error has no message, and shows a retry dialog. It keeps the room key and
 * admin flag so that RetryDialogClickListener can repeat the same load.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.service.MessengerCenterService;


class RefreshFailureCallback implements Response.ErrorListener {

    final FireMapExploreActivity owner;
    final String roomKey;
    final boolean isAdmin;

    RefreshFailureCallback(FireMapExploreActivity owner, String roomKey, boolean isAdmin) {
        this.owner = owner;
        this.roomKey = roomKey;
        this.isAdmin = isAdmin;
    }

    @Override
    public void onErrorResponse(VolleyError exception) {
        // Clearing the overlay also resets loadingShown, which is what lets a "Yes" retry get past
        // the guard in loadMapPage.
        owner.hideLoading();
        // restart the web auto login when the error carries no message
        if (TextUtils.isEmpty(exception.getMessage())) {
            MessengerCenterService.startWebAutoLogin(owner);
        }
        // "No" finishes the activity and "Yes" calls loadMapPage again with the saved arguments.
        owner.createDialog(owner, owner.getString(R.string.alert_confirm_title),
                owner.getString(R.string.map_error_cannot_get_new_token),
                owner.getString(android.R.string.no),
                owner.getString(android.R.string.yes),
                new RetryDialogClickListener(this))
             .show();
    }
}
