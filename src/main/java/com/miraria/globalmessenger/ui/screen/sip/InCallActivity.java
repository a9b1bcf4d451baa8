/*
 * Runs the screen of a voice call in progress. initViews builds it from the layout and labels the
 * call with the roster contact's display name for the user-key extra, or else the key itself. The
 * call callbacks of BaseCallActivity then drive the status line and the chronometer: state 106
 * starts the count from zero, 107 stops it and shows the end text, and every other state shows the
 * preparing text. The two buttons route back to CallActionHandler and SipAudioManager to end the
 * call, toggle mute or speaker, or hide the screen. Hiding and Back leave the call running, and
 * the video hooks do nothing.
 */
package com.miraria.globalmessenger.ui.screen.sip;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.Chronometer;
import android.widget.TextView;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.lib.pjsipclient.CallActionHandler;
import com.miraria.lib.pjsipclient.toolbox.InCallControlButton;
import com.miraria.lib.pjsipclient.toolbox.InCallDualButton;

import app.messenger.BaseCallActivity;
import app.messenger.ContactProviderHelper;
import common.SipAudioManager;

/**
 * The screen of a call in progress (started with the action com.miraria.lib.pjsipclient.INCALL):
 * who is called, the call state and its time, mute, speaker, hide and hang up.
 */
public class InCallActivity extends BaseCallActivity implements InCallDualButton.InCallDualListener,
        InCallControlButton.InCallControlListener {
    private TextView numberText;
    private TextView statusText;
    private Chronometer elapsedTimer;
    private InCallControlButton controlButton;
    private InCallDualButton endCallButton;
    private String contactName;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_in_call);
        numberText = findViewById(R.id.tv_number);
        statusText = findViewById(R.id.tv_status);
        elapsedTimer = findViewById(R.id.elapsedTime);
        controlButton = findViewById(R.id.incall_control);
        controlButton.setListener(this);
        endCallButton = findViewById(R.id.incall_endcall);
        endCallButton.showEndCallState();
        endCallButton.setListener(this);
        String userKey = getIntent().getStringExtra("bundle_extra_user_key");
        // The lookup runs only when the key is present. A missing key or unknown contact leaves
        // contactName null, which later lets onCallEvent replace the label with the remote number.
        RosterUser contact = userKey == null ? null : ContactProviderHelper.getInstance().queryContactByUserKey(this, userKey);
        contactName = contact == null ? null : contact.getDisplayName(this);
        // The label prefers the display name, then the raw user key, then an empty string.
        numberText.setText(contactName != null ? contactName : userKey != null ? userKey : "");
        statusText.setText(R.string.sip_connect_preparing);
    }

    @Override
    protected void onCallStateChanged(int callId, int state) {
        // Events for any other call id are dropped; while callInfo is still null, every call's
        // state is applied.
        if (callInfo != null && callInfo.getId() != callId) {
            return;
        }
        if (state == 106) {
            // Confirmed: the time counts from now.
            statusText.setText("");
            // The base is reset on each 106, so the chronometer reads 00:00 when the call is
            // confirmed and would restart at zero on a repeated 106.
            elapsedTimer.setBase(SystemClock.elapsedRealtime());
            elapsedTimer.setVisibility(android.view.View.VISIBLE);
            elapsedTimer.start();
        } else if (state == 107) {
            // Stopping freezes the shown time at its last value.
            elapsedTimer.stop();
            statusText.setText(R.string.end_call);
        } else {
            statusText.setText(R.string.sip_connect_preparing);
        }
    }

    @Override
    protected void onCallEvent(String accountName, int callId, int state, String remoteUri, long connectDuration,
                               boolean hold, boolean remoteHold, boolean mini) {
        // A known contact keeps its name; otherwise the remote SIP number is shown.
        if (contactName == null && remoteUri != null && remoteUri.length() > 0) {
            numberText.setText(remoteUri.replaceFirst("^sip:", "").replaceFirst("@.*$", ""));
        }
    }

    @Override
    protected void onCallFlags(boolean started, boolean finishing) {
        if (finishing) {
            // The timer stops as soon as the call is finishing, even before state 107 arrives.
            elapsedTimer.stop();
        }
    }

    @Override
    protected void onStreamFlags(boolean audible, boolean visible) {
        // The mute control is usable only while audio is flowing.
        controlButton.setEnableMuteControl(audible);
    }

    @Override
    protected void onCallError(int code, String message) {
        // A null message clears the status line rather than leaving the old text.
        statusText.setText(message != null ? message : "");
    }

    @Override
    protected void onVideoFrame(int callId, Bitmap bitmap, int length, int length2) {
        // Voice calls only: frames are not shown.
    }

    @Override
    protected void applyCameraState(boolean toggle) {
        // Voice calls only: there is no camera to switch.
    }

    @Override
    public void onDualButtonClicked(InCallDualButton buttonView, int which) {
        if (which == 1) {
            // stopCall stops the whole SIP client, not just this call, and then restores the audio
            // and removes the notification before the screen closes.
            CallActionHandler.stopCall(this, true);
            closeActivity();
        }
    }

    @Override
    public void onControlClicked(InCallControlButton view, int which) {
        if (which == 1) {
            SipAudioManager audio = SipAudioManager.getInstance(this);
            // Flips whatever the current microphone state is.
            audio.setMicrophoneMute(!audio.isMicrophoneMute());
        } else if (which == 2) {
            moveTaskToBack(true);
        } else if (which == 3) {
            // With toggle true, the speaker goes to the opposite of its current state.
            CallActionHandler.toggleSpeaker(this, true);
        }
    }

    @Override
    public void onBackPressed() {
        // The call goes on; only the screen is hidden.
        moveTaskToBack(true);
    }
}
