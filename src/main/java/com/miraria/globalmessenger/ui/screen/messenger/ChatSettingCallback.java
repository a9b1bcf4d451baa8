/*
 * Handles the reply to a patient user-setting request for one chat room. Both the error and the
 * success path move to the activity's UI thread through runnables that read the activity and room
 * key back from this callback.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import com.miraria.globalmessenger.client.fire119.patient.PatientUserSettingResponse;

import app.messenger.BaseJsonRequest;

class ChatSettingCallback implements BaseJsonRequest.ResponseCallback<PatientUserSettingResponse> {

    final ChatActivity activity;

    final String roomKey;

    ChatSettingCallback(ChatActivity activity, String roomKey) {
        this.activity = activity;
        this.roomKey = roomKey;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        // The request may report from a background thread, so toasts and view changes are posted
        // to the UI thread.
        activity.runOnUiThread(new ErrorToastRunnable(this));
    }

    @Override
    public void onSuccess(PatientUserSettingResponse response) {
        activity.runOnUiThread(new SettingResultRunnable(this, response));
    }
}
