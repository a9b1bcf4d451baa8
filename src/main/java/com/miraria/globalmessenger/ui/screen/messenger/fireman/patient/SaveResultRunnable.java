/*
 * Handles a save response on the fragment's handler. A successful save does not finish the flow
 * here: it starts a settings refresh and passes the server message on, to be shown once the
 * refresh succeeds. A failure toasts the server message, or the network-error string when that
 * message is empty, and then hides the loading indicator.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import android.text.TextUtils;
import android.widget.Toast;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.patient.PatientResultResponse;

class SaveResultRunnable implements Runnable {
    final SaveResultCallback callback;

    final PatientResultResponse response;

    SaveResultRunnable(SaveResultCallback callback, PatientResultResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        if (response.isSuccess()) {
            callback.owner.refreshUserSetting(callback.roomKey, response.getMsg());
        } else {
            String error = TextUtils.isEmpty(response.getMsg()) ? callback.owner.getString(R.string.err_login_network_error) : response.getMsg();
            Toast.makeText(callback.owner.getContext(), error, Toast.LENGTH_SHORT).show();
            callback.owner.loadingView.hide();
        }
    }
}
