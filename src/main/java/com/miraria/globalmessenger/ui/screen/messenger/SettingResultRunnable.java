/*
 * Runs on the UI thread with the outcome of a patient user-setting request. On success it stores
 * the returned setting and opens the patient transfer screen for the callback's room. The screen
 * gets a flag that is 1 when the response carries no setting and 0 otherwise. On failure it toasts
 * the server message, or the generic network error when that message is empty. Either way it then
 * hides the invited list's loading view.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.text.TextUtils;
import android.widget.Toast;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.patient.PatientUserSettingResponse;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.patient.TransferPatientInformationActivity;

class SettingResultRunnable implements Runnable {
    final ChatSettingCallback callback;
    final PatientUserSettingResponse response;

    SettingResultRunnable(ChatSettingCallback callback, PatientUserSettingResponse response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        if (response.isSuccess()) {
            // The setting is stored before the next screen starts, so that screen can read it.
            PatientUserSettingResponse.updateSetting(response);
            TransferPatientInformationActivity.start(callback.activity, callback.roomKey,
                    !response.hasSetting() ? 1 : 0);
        } else {
            // Both null and "" count as empty and fall back to the generic network error text.
            String errorMsg = TextUtils.isEmpty(response.getMsg()) ?
                    callback.activity.getString(R.string.err_login_network_error)
                    : response.getMsg();
            Toast.makeText(callback.activity, errorMsg, Toast.LENGTH_SHORT).show();
        }

        // This runs after success and failure alike, so the invited list's loading view is hidden in
        // both cases.
        if (callback.activity.invitedListFragment != null && callback.activity.invitedListFragment.isAdded()) {
            callback.activity.invitedListFragment.progressHelper.hide();
        }
    }
}
