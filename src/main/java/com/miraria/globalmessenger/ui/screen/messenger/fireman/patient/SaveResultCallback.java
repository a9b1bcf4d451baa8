/*
 * Receives the result of the patient-setting save request and moves the handling onto the owning
 * fragment's handler. An error is logged and becomes a NetworkErrorRunnable; a response is wrapped
 * in a SaveResultRunnable together with the room key.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.patient;

import com.miraria.globalmessenger.client.fire119.patient.PatientResultResponse;

import app.messenger.BaseJsonRequest;

class SaveResultCallback implements BaseJsonRequest.ResponseCallback<PatientResultResponse> {
    final PatientUserSettingFragment owner;

    final String roomKey;

    SaveResultCallback(PatientUserSettingFragment owner, String roomKey) {
        this.owner = owner;
        this.roomKey = roomKey;
    }

    @Override
    public void onError(Exception e) {
        e.printStackTrace();
        owner.handler.post(new NetworkErrorRunnable(this));
    }

    @Override
    public void onSuccess(final PatientResultResponse response) {
        owner.handler.post(new SaveResultRunnable(this, response));
    }
}
