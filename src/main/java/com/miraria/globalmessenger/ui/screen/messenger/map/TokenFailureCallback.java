/*
 * Handles a failed credential request made by loadMap on older platforms: it clears the overlay so
 * loadMap can run again, then asks whether to retry. It keeps the activity, room key and admin
 * flag so the dialog's listener can repeat the same load.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.AlertDialog;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.service.MessengerCenterService;


class TokenFailureCallback implements Response.ErrorListener {

    final FireMapActivity activity;
    final String roomKey;
    final boolean isAdmin;

    TokenFailureCallback(FireMapActivity activity, String roomKey, boolean isAdmin) {
        this.activity = activity;
        this.roomKey = roomKey;
        this.isAdmin = isAdmin;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        activity.hideLoading();
        // An error without a message also starts the service's web auto-login before the retry
        // prompt.
        if (TextUtils.isEmpty(error.getMessage())) {
            MessengerCenterService.startWebAutoLogin(activity);
        }

        AlertDialog alertDialog = activity.createErrorDialog(activity,
                activity.getString(R.string.alert_confirm_title),
                activity.getString(R.string.map_error_cannot_get_new_token),
                activity.getString(android.R.string.no),
                activity.getString(android.R.string.yes),
                new TokenErrorDialogListener(this));
        alertDialog.show();
    }

}
