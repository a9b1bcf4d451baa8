/*
 * Runs the screen shown while a SIP call is being set up, before the in-call screen takes over.
 * handleIntent reads the call parameters and checks permissions. startSipClient then registers a
 * SipClient, and a successful registration makes sendCallRequest send the request or result for
 * the current task through MessengerCenterService. Three sources can end the screen: sipListener
 * for SIP events, callReceiver for server broadcasts, and CallStateListener for the cellular call
 * state. All of them end in closeCallScreen. callTask picks the branch everywhere, connected2
 * records registration, callRequested limits each client to one request, and sipKey ties incoming
 * broadcasts and intents to this call.
 */
package com.miraria.globalmessenger.ui.screen.sip;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;
import com.miraria.core.widget.animationview.PulsatorLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.provider.Account;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.HomeActivity;
import com.miraria.globalmessenger.ui.screen.messenger.NotificationHelper;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.lib.pjsipclient.CallActionHandler;
import com.miraria.lib.pjsipclient.CallInfo;
import com.miraria.lib.pjsipclient.SipClient;
import com.miraria.lib.pjsipclient.SipEventListener;
import com.miraria.lib.pjsipclient.toolbox.InCallControlButton;
import com.miraria.lib.pjsipclient.toolbox.InCallDualButton;
import com.miraria.lib.pjsipclient.util.CallStateStore;
import com.miraria.lib.pjsipclient.util.Logger2;
import com.miraria.lib.pjsipclient.util.ToneLooper;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

import app.messenger.AvatarDefaults;
import app.messenger.ContactProviderHelper;
import app.messenger.ImageOptions;
import app.messenger.PhotoLoader;
import app.messenger.SipRequestData;
import app.messenger.AccountStore;
import app.messenger.ConnectionAwareActivity;
import common.SipAudioManager;

/**
 * Acts as the listener for both dual buttons, the control bar and the permission dialog, so every
 * click and dialog result arrives in this one instance.
 */
public class MirariaSipActivity extends ConnectionAwareActivity implements InCallDualButton.InCallDualListener, InCallControlButton.InCallControlListener, PermissionDialogFragment.PermissionDialogListener {

    private final static String TAG = "MirariaSipActivity";
    private InCallDualButton endCallButton;
    private InCallDualButton answerButton;
    private InCallControlButton controlButton;
    /**
     * Number handed to makeCall when answering. handleIntent sets it from the intent data for task
     * 1, to "" for task 3 and to sipKey for task 4; the task 3 receive broadcast later overwrites
     * it with the new sipKey.
     */
    private String targetNumber;
    private RoundedImageView photoView;
    private String userKey;
    private String myPhone;
    private String password;
    private String msgRoomKey;
    /**
     * Key of the current call. Broadcasts and new intents are compared against it. For task 1 it
     * stays as sent by the launcher until the receive broadcast replaces it.
     */
    private String sipKey;
    private TextView numberText;
    private TextView statusText;
    private PulsatorLayout pulsator;
    private String server;
    private int serverPort;
    private CallStateListener callStateListener;
    private TelephonyManager telephonyManager;
    private boolean serverUdp;
    private String displayName;
    private ToneLooper sipCallState;
    private boolean isVideo;
    /**
     * Read from the "bundle_extra_task" extra with default 0. Values 1 to 4 select the branches in
     * this class; any other value matches none of them.
     */
    private int callTask;
    private PowerManager.WakeLock wakeLock;
    private PhotoLoader avatarLoader;
    private SipClient sipClient;
    private Timer timeoutTimer;
    /**
     * True only between registration state 2 and a later failure or disconnect. The timeout and
     * the accepted-result branch read it to decide whether to answer or just close.
     */
    private boolean connected2 = false;
    /**
     * Reset by every startSipClient, so each new client sends at most one request from
     * sendCallRequest.
     */
    private boolean callRequested = false;
    /**
     * Built in the field initializer, so it posts to the thread that creates the activity;
     * onCallUpdated uses it for the delayed close.
     */
    private Handler handler = new Handler();
    /**
     * Attached in onCreate and released in releaseCallResources. Its callbacks drive the whole
     * flow after startSipClient.
     */
    SipEventListener sipListener = new SipEventListener() {
        @Override
        public void onRegistrationState(String reason, int state) {
            super.onRegistrationState(reason, state);
            // Only registration state 2 starts the request. States 3 and 4 abort the screen, and
            // any other state only reaches super.
            if (state == 2) {
                connected2 = true;
                sendCallRequest();
            } else if (state == 3 || state == 4) {
                connected2 = false;
                MirariaSipActivity act = MirariaSipActivity.this;
                SipController.getInstance().clearSipNotification(act);
                Account account = AccountStore.getActiveAccount(act);
                // For task 2, the server receives a result of 0 for this sipKey before the screen
                // closes. Other tasks close without sending anything.
                if (callTask == 2) {
                    if (account != null) {
                        SipRequestData sipReq = new SipRequestData(userKey, account.getUserKey(), sipKey, 0);
                        sipReq.setMsgRoomKey(msgRoomKey);
                        MessengerCenterService.sendSipResult(act, sipReq);
                    }
                }
                Toast.makeText(act, R.string.call_state_failed_connect_pjsip, Toast.LENGTH_SHORT).show();
                closeCallScreen();
            }
        }

        @Override
        public void onCallEvent(String reason, int code, String localSdp, CallInfo callInfo) {
            super.onCallEvent(reason, code, localSdp, callInfo);
            // Only a negative code clears the notification. Every call event, whatever its code,
            // hands control to the in-call activity and closes this screen.
            if (code < 0) {
                SipController.getInstance().clearSipNotification(MirariaSipActivity.this);
            }
            startInCallActivity(MirariaSipActivity.this, callInfo);
            closeCallScreen();
        }

        @Override
        public void onCallUpdated(CallInfo info) {
            super.onCallUpdated(info);
            startInCallActivity(MirariaSipActivity.this, info);

            // Unlike onCallEvent, the close waits 1000 ms after the in-call activity is launched.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeCallScreen();
                }
            }, 1000);
        }

        @Override
        public void onConnectionChanged(boolean connected) {
            super.onConnectionChanged(connected);
            if (!connected) {
                connected2 = false;
                closeCallScreen();
            }
        }

        @Override
        public void onError(int providerId, String stateName) {
            super.onError(providerId, stateName);
            // Result 2 is passed on, so for task 2 the server is sent result 2 before the screen
            // closes.
            finishCall(true, 2);
        }
    };

    /**
     * The null check keeps the listener from being registered twice. telephonyManager must be set
     * first, which onCreate does just before calling this.
     */
    private void listenCallState() {
        if (callStateListener == null) {
            callStateListener = new CallStateListener(this);
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    private void stopSipAudio() {
        SipAudioManager.getInstance(this).stop();
    }

    /**
     * LISTEN_NONE detaches the listener. Clearing the field lets listenCallState register a fresh
     * one later.
     */
    private void stopCallStateListening() {
        if (callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }
    }

    private void unregisterCallReceiver() {
        // Called only from onDestroy, behind the same isAppReady check that guarded
        // registerReceiver in onCreate, so the receiver is unregistered only when it was
        // registered.
        unregisterReceiver(callReceiver);
    }

    /**
     * Builds a new client on each call, so a second permission grant replaces the old client
     * instead of reusing it. TCP is used whenever serverUdp is false. The registration outcome
     * comes back through sipListener.onRegistrationState.
     */
    private void startSipClient() {
        callRequested = false;
        sipClient = new SipClient();
        sipClient.setServer(server);
        sipClient.setPort(serverPort);
        sipClient.setTcp(!serverUdp);
        sipClient.setMyPhone(myPhone);
        sipClient.setPassword(password);

        CallActionHandler.start(this, sipClient);
        CallActionHandler.applySession(this, SessionUtil.getSession(this), isVideo);
    }

    /**
     * Tasks 3 and 4 always show the group drawable. For other tasks the contact is looked up by
     * userKey. If the contact is unknown, -999 is passed as the photo time with a non-female flag,
     * so the loader works from the key alone.
     */
    private void loadAvatar() {
        if ((callTask == 4 || callTask == 3)) {
            ImageOptions requestOptions = new ImageOptions().withDefault(AvatarDefaults.GROUP);
            GlideHelper.getGlideRequests(this)
                    .load(R.drawable.ic_group_call_avatar)
                    .apply(requestOptions)
                    .into(photoView);
        } else {
            RosterUser user = ContactProviderHelper.getInstance().queryContactByUserKey(this, userKey);
            if (user != null) {
                avatarLoader.load(this, GlideHelper.getGlideRequests(this), user.getUserKey(), user.getPhotoTime(), user.isFemale(), photoView, true);
            } else {
                avatarLoader.load(this, GlideHelper.getGlideRequests(this), userKey, -999, false, photoView, true);
            }
        }
    }

    /**
     * Runs once registration reaches state 2. Task 2 reports result 1 for the sipKey it already
     * has. Task 1 starts a one-to-one call and task 3 a room call. Task 4 sends nothing and only
     * arms the answer button.
     */
    private void sendCallRequest() {
        if (callTask == 2) {
            if (!callRequested) {
                callRequested = true;
                Account account = AccountStore.getActiveAccount(this);
                if (account != null) {
                    SipRequestData sipReq = new SipRequestData(userKey, account.getUserKey(), sipKey, 1);
                    sipReq.setMsgRoomKey(msgRoomKey);
                    MessengerCenterService.sendSipResult(this, sipReq);
                }
            }
        } else if (callTask == 1) {
            // With an empty targetNumber nothing is sent and callRequested stays false, although
            // handleIntent has already closed the screen in that case.
            if (!TextUtils.isEmpty(targetNumber)) {
                if (!callRequested) {
                    callRequested = true;
                    statusText.setText(getString(R.string.sip_connect_preparing));
                    Account account = AccountStore.getActiveAccount(MirariaSipActivity.this);
                    if (account != null) {
                        // The request carries an empty sipKey. For task 1 the real key arrives
                        // later in the "sip.receive.call" broadcast, which callReceiver stores.
                        SipRequestData sipReq = new SipRequestData(account.getUserKey(), userKey, "", isVideo);
                        MessengerCenterService.sendSipCall(MirariaSipActivity.this, sipReq);
                    }
                }
            }
        } else if (callTask == 3) {
            if (!callRequested) {
                callRequested = true;
                statusText.setText(getString(R.string.sip_connect_preparing));
                Account account = AccountStore.getActiveAccount(MirariaSipActivity.this);
                if (account != null) {
                    SipRequestData sipReq = new SipRequestData(account.getUserKey(), msgRoomKey, isVideo);
                    MessengerCenterService.sendGroupSipCall(MirariaSipActivity.this, sipReq);
                }
            }
        } else if (callTask == 4) {
            // Copies sipKey into targetNumber and enables the accept icon. Pressing it (which ==
            // 1) goes through checkAnswerPermissions to answerSipCall.
            if (!callRequested) {
                callRequested = true;
                statusText.setText(getString(R.string.call_state_incoming));
                if (AccountStore.getActiveAccount(MirariaSipActivity.this) != null) {
                    targetNumber = sipKey;
                    answerButton.setIconFirst(R.drawable.ic_call_accept_drawable);
                    answerButton.setButtonOneEnabled(true);
                }
            }
        }
    }

    /**
     * Video needs AV_PERMISSIONS and audio needs CALL_PERMISSIONS. If they are granted, the client
     * starts at once. Otherwise dialog 7 is shown: a grant leads through
     * onRequestPermissionsResult case 7 to startSipClient, and a dialog result 7 closes with
     * result 0. Task 4 stops SipAudioManager before starting; tasks 2 and 4 stop it before the
     * dialog appears.
     */
    private void checkCallPermissions() {
        if (isVideo) {
            if (PermissionUtils.arePermissionsGranted(this, PermissionUtils.AV_PERMISSIONS)) {
                if (callTask == 4) {
                    stopSipAudio();
                }
                startSipClient();
            } else {
                if (callTask == 2 || callTask == 4) {
                    stopSipAudio();
                }
                PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(MirariaSipActivity.this), 7, PermissionUtils.AV_PERMISSIONS)
                        .showDialog(getSupportFragmentManager());
            }
        } else {
            if (PermissionUtils.arePermissionsGranted(this, PermissionUtils.CALL_PERMISSIONS)) {
                if (callTask == 4) {
                    stopSipAudio();
                }
                startSipClient();
            } else {
                if (callTask == 2 || callTask == 4) {
                    stopSipAudio();
                }
                PermissionDialogFragment.newInstance(PermissionUtils.getCallPermissionMessage(this), 7, PermissionUtils.CALL_PERMISSIONS)
                        .showDialog(getSupportFragmentManager());
            }
        }
    }

    /**
     * purge drops the cancelled task from the queue. A cancelled Timer cannot be scheduled again,
     * which is why scheduleTimeout always creates a new one.
     */
    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
        }
    }

    /**
     * Three separate try blocks let a failure in one step skip only that step. This runs twice on
     * a normal close, once from closeCallScreen and again from onDestroy after finish, so repeated
     * calls must not fail.
     */
    private void releaseCallResources() {
        try {
            pulsator.stop();
            sipListener.release(this);
            stopCallStateListening();
            cancelTimeout();
        } catch (Exception e) {
            Logger2.info(TAG, "Just ignore it cause by: " + e.getMessage());
        }
        try {
            stopCallTracking();
        } catch (Exception e) {
        }

        try {
            SipAudioManager.getInstance(this).release();
        } catch (Exception e) {
        }
    }

    /**
     * Each onResume calls this. Cancelling first leaves only one pending 30000 ms task, so the 30
     * seconds count from the latest resume. The isFinishing check keeps a closing screen from
     * arming a new timer.
     */
    private void scheduleTimeout() {
        if (isFinishing()) {
            return;
        }
        cancelTimeout();
        timeoutTimer = new Timer();
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Logger2.debug(TAG, "Time out sip call, stop activity");
                // Task 3 hangs up and shows a toast. Task 4 hangs up and posts a missed-call
                // notification. Every other task closes without sending if connected2 is true, and
                // otherwise through finishCall with result 0, which reports 0 for task 2.
                if (callTask == 3 || callTask == 4) {
                    if (callTask == 3) {
                        hangUp(true);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(MirariaSipActivity.this, R.string.call_state_null, Toast.LENGTH_SHORT).show();
                            }
                        });
                    } else {
                        hangUp(true);
                        NotificationHelper.showCallNotification(MirariaSipActivity.this, NotificationCompat.PRIORITY_HIGH, getString(R.string.call_state_miss_call), displayName, isVideo, msgRoomKey);
                    }
                } else {
                    if (connected2) {
                        finishCallWithResult(true, 0, false);
                    } else {
                        finishCall(true, 0);
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MirariaSipActivity.this, R.string.call_state_null, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }, 30000);
    }

    /**
     * The isFinishing check lets several paths call this without finishing twice.
     * overridePendingTransition(0, 0) removes the exit animation.
     */
    private void closeCallScreen() {
        releaseCallResources();
        if (!isFinishing()) {
            overridePendingTransition(0, 0);
            finish();
        }
    }

    /**
     * Relies on sipClient having been created by startSipClient. Cancelling the timeout keeps the
     * 30-second timer from closing a call that is already being placed.
     */
    private void answerSipCall() {
        stopCallTracking();     //stop sound cuz answer
        CallActionHandler.makeCall(this, sipClient.getServer(), targetNumber, isVideo);
        cancelTimeout();

    }

    /**
     * Starts the ToneLooper. stopCallTracking stops it again when a call is answered or resources
     * are released.
     */
    private void clearSipState() {
        sipCallState.startTone();
    }

    /**
     * The hang-up and answer actions are handled for every task. The receive and result actions
     * are acted on only for tasks 1 and 3.
     */
    private BroadcastReceiver callReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miraria.globalmessenger.action.broadcast.sip.hangup.call".equals(action) || "com.miraria.globalmessenger.action.broadcast.sip.answer.call".equals(action)) {
                // The local sipKey declared below shadows the field. The missed-call branch looks
                // up SipController by the field, and the other branch compares the broadcast key
                // with the field.
                SipRequestData sipReq = intent.getParcelableExtra("com.miraria.globalmessenger.extra.sip.request.data");
                if (sipReq != null) {
                    String sipKey = sipReq.getSipKey();
                    // If a start time exists for this call, the screen closes without sending and
                    // posts a missed-call notification carrying that time. If only an end time
                    // exists, the start time is cleared and the screen closes.
                    if (sipReq.isMissedCall()) {
                        if (SipController.hasStartTime(MirariaSipActivity.this.sipKey)) {
                            long callTime = SipController.getStartTime(MirariaSipActivity.this.sipKey);
                            SipController.clearStartTime(MirariaSipActivity.this.sipKey);
                            finishCallWithResult(true, 0, false);
                            NotificationHelper.showCallNotification(MirariaSipActivity.this,
                                    NotificationCompat.PRIORITY_HIGH, getString(R.string.call_state_miss_call),
                                    displayName, isVideo, callTime, msgRoomKey, userKey);
                        } else {
                            if (SipController.hasEndTime(MirariaSipActivity.this.sipKey)) {
                                // The call has already ended
                                SipController.clearStartTime(MirariaSipActivity.this.sipKey);
                                finishCallWithResult(true, 0, false);
                            }
                        }
                    } else {
                        // A hang-up or answer broadcast for another call leaves this screen open.
                        if (sipKey.equals(MirariaSipActivity.this.sipKey)) {
                            finishCallWithResult(true, 0, false);
                        }
                    }
                }
            } else {
                // Task 1: the receive broadcast carries the server's sipKey and room key. They are
                // stored and persisted unless the screen is finishing, and the end-call button is
                // shown.
                if (callTask == 1) {
                    if ("com.miraria.globalmessenger.sip.receive.call".equals(action)) {
                        clearSipState();
                        Account account = AccountStore.getActiveAccount(MirariaSipActivity.this);
                        if (account != null) {
                            SipRequestData sipReq = intent.getParcelableExtra("com.miraria.globalmessenger.extra.sip.request.data");
                            if (sipReq != null) {
                                sipKey = sipReq.getSipKey();
                                msgRoomKey = sipReq.getMsgRoomKey();
                                if (!isFinishing()) {
                                    CallStateStore.saveActiveCall(MirariaSipActivity.this, sipKey, account.getUserKey(), userKey, isVideo, msgRoomKey, false);
                                }
                            }
                        }
                        endCallButton.setVisibility(View.VISIBLE);
                    } else if ("com.miraria.globalmessenger.sip.result.call".equals(action)) {
                        clearSipState();
                        SipRequestData sipReq = intent.getParcelableExtra("com.miraria.globalmessenger.extra.sip.request.data");
                        if (sipReq != null) {
                            String sipKey = sipReq.getSipKey();
                            int resultCode = sipReq.getResult();
                            if (sipKey.equals(MirariaSipActivity.this.sipKey)) {
                                // Result 1 proceeds to answering only if SIP is already
                                // registered; otherwise the screen closes without sending. Any
                                // other code goes through finishCall, which for task 1 just clears
                                // the notification and closes.
                                if (resultCode == 1) {
                                    if (connected2) {
                                        // accepted and sip connected
                                        checkAnswerPermissions();
                                    } else {
                                        // accepted but sip not connected yet
                                        finishCallWithResult(true, 0, false);
                                    }
                                } else {
                                    finishCall(true, resultCode);
                                }
                            }
                        }
                    }
                }
                // Task 3 accepts only a broadcast whose myUserKey matches the active account. Its
                // sipKey becomes both the call key and targetNumber. startCall stays false when
                // the account or data is missing, the keys differ, the screen is finishing or SIP
                // is not registered, and then the screen closes.
                if (callTask == 3) {
                    if ("com.miraria.globalmessenger.sip.receive.call".equals(action)) {
                        clearSipState();
                        Account account = AccountStore.getActiveAccount(MirariaSipActivity.this);
                        boolean startCall = false;
                        if (account != null) {
                            SipRequestData sipReq = intent.getParcelableExtra("com.miraria.globalmessenger.extra.sip.request.data");
                            if (sipReq != null && account.getUserKey().equals(sipReq.getMyUserKey())) {
                                sipKey = sipReq.getSipKey();
                                msgRoomKey = sipReq.getMsgRoomKey();
                                targetNumber = sipReq.getSipKey();
                                if (!isFinishing()) {
                                    CallStateStore.saveActiveCall(MirariaSipActivity.this, sipKey, account.getUserKey(), userKey, isVideo, msgRoomKey, true);
                                    if (connected2) {
                                        startCall = true;
                                        checkAnswerPermissions();
                                    }
                                }
                            }
                        }
                        endCallButton.setVisibility(View.VISIBLE);
                        if (!startCall) {
                            finishCallWithResult(true, 0, false);
                        }
                    }
                }
            }
        }
    };

    /**
     * super is not called, so Back never closes this screen; it only ends through the call flow.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    private void registerCallReceiver() {
        // Each of these four actions matches one branch of callReceiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.miraria.globalmessenger.action.broadcast.sip.hangup.call");
        intentFilter.addAction("com.miraria.globalmessenger.action.broadcast.sip.answer.call");
        intentFilter.addAction("com.miraria.globalmessenger.sip.result.call");
        intentFilter.addAction("com.miraria.globalmessenger.sip.receive.call");
        // RECEIVER_NOT_EXPORTED limits these actions to broadcasts from this app from Android 13
        // on; before that the flag is ignored, so a signature permission only this app holds does.
        if (android.os.Build.VERSION.SDK_INT >= 33) {
            registerReceiver(callReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callReceiver, intentFilter, getPackageName() + ".permission.SIP_CALL_EVENTS", null);
        }
    }

    /**
     * Video answers use dialog id 6 and audio answers id 5. In onRequestPermissionsResult both
     * lead to answerSipCall only when every permission is granted. A denial leaves the screen open
     * until the timeout, because onDialogResult acts only on id 7.
     */
    private void checkAnswerPermissions() {
        if (isVideo) {
            if (PermissionUtils.arePermissionsGranted(MirariaSipActivity.this, PermissionUtils.AV_PERMISSIONS)) {
                answerSipCall();
            } else {
                PermissionDialogFragment.newInstance(PermissionUtils.getVideoCallPermissionMessage(MirariaSipActivity.this), 6, PermissionUtils.AV_PERMISSIONS)
                        .showDialog(getSupportFragmentManager());
            }
        } else {
            if (PermissionUtils.arePermissionsGranted(MirariaSipActivity.this, PermissionUtils.CALL_PERMISSIONS)) {
                answerSipCall();
            } else {
                PermissionDialogFragment.newInstance(PermissionUtils.getCallPermissionMessage(MirariaSipActivity.this), 5, PermissionUtils.CALL_PERMISSIONS)
                        .showDialog(getSupportFragmentManager());
            }
        }
    }

    private void stopCallTracking() {
        sipCallState.stopTone();
    }

    /**
     * Connection changes reported by ConnectionAwareActivity are ignored here; SIP connectivity
     * comes through sipListener.onConnectionChanged.
     */
    @Override
    protected void onConnected() {
        // do nothing
    }

    @Override
    protected void onDisconnected() {
        // do nothing
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the isAppReady check, so both exist even on the path that redirects home.
        avatarLoader = new PhotoLoader(MirariaSipActivity.this);
        sipCallState = new ToneLooper();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // When the app is not ready, the screen opens HomeActivity and finishes. onResume,
        // onNewIntent and onDestroy repeat this check so they skip state that was never set up.
        if (PermissionUtils.isAppReady(this)) {
            setContentView(R.layout.activity_miraria_sip);

            CallStateStore.setNotificationCallClass(MirariaSipActivity.this, SipNotificationProvider.class.getName());

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            // The lock is not reference counted, so the single release in onDestroy frees it
            // however many times it was acquired.
            wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "hanbirotalk:pjsip_call");
            wakeLock.setReferenceCounted(false);
            if (wakeLock != null) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
            pulsator = (PulsatorLayout) findViewById(R.id.pulsator);
            pulsator.start();

            photoView = (RoundedImageView) findViewById(R.id.rounded_image_photo_contact);

            numberText = (TextView) findViewById(R.id.tv_number);
            statusText = (TextView) findViewById(R.id.tv_status);

            // The answer button starts disabled with the off icon. sendCallRequest enables it for
            // task 4 after registration.
            answerButton = (InCallDualButton) findViewById(R.id.incall_answer);
            answerButton.setIconFirst(R.drawable.ic_call_accept_off);
            answerButton.setButtonOneEnabled(false);
            answerButton.setListener(this);

            endCallButton = (InCallDualButton) findViewById(R.id.incall_endcall);
            endCallButton.setTitleFirst(R.string.end_call);
            endCallButton.setIconFirst(R.drawable.ic_call_decline_end_off);
            endCallButton.hideIcons();
            endCallButton.setListener(this);

            controlButton = (InCallControlButton) findViewById(R.id.incall_control);

            // The receiver and sipListener are attached before handleIntent, so broadcasts and
            // registration events caused by startSipClient are already handled when they arrive.
            registerCallReceiver();
            sipListener.attach(this);
            telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            listenCallState();

            // A screen recreated from saved state does not restore the call. It ends it with
            // result 2, which is reported for task 2.
            if (savedInstanceState == null) {
                handleIntent(getIntent());
                // Only tasks 1 and 3 get the control listener, with mute and hide disabled, so the
                // speaker toggle works only there. Every other task has the whole control
                // disabled.
                if (callTask == 1 || callTask == 3) {
                    controlButton.setEnableMuteControl(false);
                    controlButton.setEnableHideControl(false);
                    controlButton.setListener(this);
                } else {
                    controlButton.setEnabledButton(false);
                }
            } else {
                // activity recreated from saved state
                finishCall(true, 2);
            }
        } else {
            HomeActivity.openHome(this);
            finish();
        }
    }

    /**
     * Cleans up behind the same isAppReady check as onCreate: the wake lock, the receiver, then
     * the call resources.
     */
    @Override
    protected void onDestroy() {
        if (PermissionUtils.isAppReady(this)) {
            if (wakeLock != null) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
            unregisterCallReceiver();
            releaseCallResources();
        }
        super.onDestroy();
    }

    /**
     * The open screen keeps its current call; a second call only gets a reply. The same key
     * returns early. A recorded start time produces a missed-call notification for the new call,
     * and a recorded end time only clears its start time. Otherwise task 2 reports result 2 for
     * the new call and task 1 shows a toast. getIntent still returns the original intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (PermissionUtils.isAppReady(this)) {
            Logger2.debug(TAG, "OnNewIntent");
            int newTask = intent.getIntExtra("bundle_extra_task", 0);
            String newUserKey = intent.getStringExtra("bundle_extra_user_key");
            String newSipKey = intent.getStringExtra("bundle_extra_sip_key");
            String newMsgRoomKey = intent.getStringExtra("bundle_extra_msg_room_key");
            boolean isNewVideo = intent.getBooleanExtra("bundle_extra_sip_video", false);

            // sipKey may be null here, for example for a new outgoing call before the server
            // acknowledges it. TextUtils.equals handles that case.
            if (TextUtils.equals(sipKey, newSipKey)) {
                return;
            }

            if (SipController.hasStartTime(newSipKey)) {
                long callTime = SipController.getStartTime(newSipKey);
                SipController.clearStartTime(newSipKey);
                RosterUser user = ContactProviderHelper.getInstance().queryContactByUserKey(this, newUserKey);
                // For a caller who is not a known contact, the display name from the intent is
                // used.
                String newDisplayName = user != null ? user.getDisplayName(this) : intent.getStringExtra("bundle_extra_display_name");
                NotificationHelper.showCallNotification(MirariaSipActivity.this, NotificationCompat.PRIORITY_HIGH, getString(R.string.call_state_miss_call), newDisplayName, isNewVideo, callTime, newMsgRoomKey, newUserKey);
                return;
            }
            if (SipController.hasEndTime(newSipKey)) {
                SipController.clearStartTime(newSipKey);
                // do nothing here
                return;
            }
            // The equals test is true on every path that gets this far, so in effect this only
            // skips an empty newSipKey.
            if (!TextUtils.isEmpty(newSipKey) && !newSipKey.equals(sipKey)) {
                if (newTask == 2) {
                    Account account = AccountStore.getActiveAccount(this);
                    if (account != null) {
                        SipRequestData sipReq = new SipRequestData(newUserKey, account.getUserKey(), newSipKey, 2);
                        sipReq.setMsgRoomKey(newMsgRoomKey);
                        MessengerCenterService.sendSipResult(this, sipReq);
                    }
                } else if (newTask == 1) {
                    Toast.makeText(this, R.string.call_state_null, Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            super.onNewIntent(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean callAccept = true;
        // Codes 5 and 6 come from checkAnswerPermissions and lead to answering. Code 7 comes from
        // checkCallPermissions: it starts the client if everything is granted and otherwise closes
        // with result 0.
        switch (requestCode) {
            case 5:
            case 6:
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        callAccept = false;
                    }
                }
                if (callAccept) {
                    answerSipCall();
                }
                break;
            case 7:
                boolean callStart = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        callStart = false;
                    }
                }
                if (callStart) {
                    startSipClient();
                } else {
                    finishCall(true, 0);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (PermissionUtils.isAppReady(this)) {
            scheduleTimeout();
        }
    }

    /**
     * Static, holding the activity only through a WeakReference, so the telephony registration
     * does not keep a destroyed activity reachable; a cleared reference makes the callback do
     * nothing.
     */
    private static class CallStateListener extends PhoneStateListener {
        WeakReference<MirariaSipActivity> activityRef;

        public CallStateListener(MirariaSipActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger2.warn(TAG, "onCallStateChanged state = " + state + " incomingNumber =" + incomingNumber);
            // OFFHOOK means a cellular call is active, and the SIP call ends with result 2.
            // RINGING and IDLE only get logged.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                Logger2.warn(TAG, "end Call because have accept call sim call");
                MirariaSipActivity activity = activityRef.get();
                if (activity != null) {
                    activity.finishCall(true, 2);
                }
            }
        }
    }

    /**
     * Whatever sendHangUp is, the screen closes. With true, the notification is also cleared and
     * the room list and room entries are requested again.
     */
    private void hangUp(boolean sendHangUp) {
        if (sendHangUp) {
            SipController.getInstance().clearSipNotification(this);
            MessengerCenterService.sendRoomList(this);

            // The room's latest entries (a page of 20) are requested again, so the call record
            // shows up.
            MessengerCenterService.requestFiles(this, msgRoomKey, 0L, "", 20, "TRUE");
        }
        closeCallScreen();
    }

    /**
     * needSend is always true here, so for task 2 the server receives resultCode.
     */
    private void finishCall(boolean checkRemoteSip, int resultCode) {
        finishCallWithResult(checkRemoteSip, resultCode, true);
    }

    /**
     * The implicit INCALL action is limited to this app's package. callInfo and userKey go along
     * as extras. If starting fails, the exception is logged and the SIP notification cleared.
     */
    protected void startInCallActivity(Context context, CallInfo callInfo) {
        try {
            Intent i = new Intent("com.miraria.lib.pjsipclient.INCALL");
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);

            i.setPackage(context.getPackageName());
            i.putExtra("com.miraria.lib.pjsipclient.bundle.callInfo", callInfo);
            i.putExtra("bundle_extra_user_key", userKey);

            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
            SipController.getInstance().clearSipNotification(context);
        }
    }

    /**
     * The end button (which == 1) cancels the call on the server, when an account exists, and
     * closes without sending a result. On the answer button, which == 2 declines: task 4 hangs up
     * and any other task closes with result 2. which == 1 answers, but only for task 4.
     */
    @Override
    public void onDualButtonClicked(InCallDualButton buttonView, int which) {
        Account account = AccountStore.getActiveAccount(this);
        if (buttonView.equals(endCallButton)) {
            if (which == 1) {
                if (account != null) {
                    sendCallRecord(account.getUserKey(), userKey, sipKey, msgRoomKey);
                }
                finishCallWithResult(true, 2, false);
            }
        } else if (buttonView.equals(answerButton)) {
            if (which == 2) {
                if (callTask == 4) {
                    hangUp(true);
                } else {
                    finishCall(true, 2);
                }
            } else if (which == 1 && callTask == 4) {
                checkAnswerPermissions();
            }
        }
    }

    @Override
    public void onControlClicked(InCallControlButton view, int which) {
        // Only control 3 reacts, always passing true to toggleSpeaker.
        if (which == 3) {
            CallActionHandler.toggleSpeaker(this, true);
        }
    }

    /**
     * A null intent changes nothing. Beyond that, the screen closes with result 0 unless the
     * server extra is non-empty, an active account exists and the action is one of the four dialer
     * actions. The port defaults to 5060, the standard SIP port.
     */
    private void handleIntent(Intent data) {
        String action;
        if (data != null) {
            msgRoomKey = data.getStringExtra("bundle_extra_msg_room_key");
            server = data.getStringExtra("bundle_extra_server");
            serverPort = data.getIntExtra("bundle_extra_server_port", 5060);
            Account account = AccountStore.getActiveAccount(this);
            if (!TextUtils.isEmpty(server) && account != null) {
                isVideo = data.getBooleanExtra("bundle_extra_sip_video", false);
                callTask = data.getIntExtra("bundle_extra_task", 0);
                userKey = data.getStringExtra("bundle_extra_user_key");
                myPhone = data.getStringExtra("bundle_extra_my_phone");
                password = data.getStringExtra("bundle_extra_password");
                serverUdp = data.getBooleanExtra("bundle_extra_server_udp", false);
                displayName = data.getStringExtra("bundle_extra_display_name");
                sipKey = data.getStringExtra("bundle_extra_sip_key");
                action = data.getAction();
                if (!TextUtils.isEmpty(action)) {
                    if (action.equalsIgnoreCase("com.miraria.globalmessenger_v2.action_sip_dialer")
                            || action.equalsIgnoreCase(Intent.ACTION_DIAL)
                            || action.equalsIgnoreCase(Intent.ACTION_VIEW)
                            || action.equalsIgnoreCase(Intent.ACTION_SENDTO)) {

                        boolean initViews = false;
                        int endCallVisibility = View.GONE;
                        int answerVisibility = View.GONE;
                        // Task 1 needs a non-empty data URI. Its text becomes targetNumber;
                        // without it the screen closes with result 0.
                        if (callTask == 1) {
                            Uri number = data.getData();
                            if (number != null && !TextUtils.isEmpty(number.toString())) {
                                initViews = true;
                                answerVisibility = View.GONE;
                                endCallVisibility = View.VISIBLE;
                                statusText.setText(getString(R.string.sip_connect_preparing));
                                targetNumber = number.toString();
                                checkCallPermissions();
                            }
                            if (!initViews) {
                                finishCall(true, 0);
                            }
                        } else if (callTask == 3) {
                            initViews = true;
                            endCallVisibility = View.VISIBLE;
                            answerVisibility = View.GONE;
                            statusText.setText(getString(R.string.sip_connect_preparing));
                            targetNumber = "";
                            checkCallPermissions();
                        } else if (callTask == 4) {
                            initViews = true;
                            answerVisibility = View.VISIBLE;
                            statusText.setText(getString(R.string.sip_connect_preparing));
                            CallStateStore.saveActiveCall(this, sipKey, userKey, account.getUserKey(), isVideo, msgRoomKey, true);
                            targetNumber = sipKey;
                            checkCallPermissions();
                        } else if (callTask == 2) {
                            answerVisibility = View.VISIBLE;
                            endCallVisibility = View.GONE;
                            if (TextUtils.isEmpty(sipKey)) {
                                finishCall(true, 0);
                                return;
                            }
                            if (SipController.hasStartTime(sipKey)) {
                                long callTime = SipController.getStartTime(sipKey);
                                SipController.clearStartTime(sipKey);
                                finishCallWithResult(true, 0, false);
                                NotificationHelper.showCallNotification(MirariaSipActivity.this, NotificationCompat.PRIORITY_HIGH, getString(R.string.call_state_miss_call), displayName, isVideo, callTime, msgRoomKey, userKey);
                                return;
                            }
                            if (SipController.hasEndTime(sipKey)) {
                                SipController.clearStartTime(sipKey);
                                finishCallWithResult(true, 0, false);
                                return;
                            }
                            CallStateStore.saveActiveCall(this, sipKey, userKey, account.getUserKey(), isVideo, msgRoomKey, false);
                            statusText.setText(getString(R.string.sip_connect_preparing));
                            checkCallPermissions();
                        }
                        // Runs after checkCallPermissions and also after the task 1 close path, so
                        // views may be updated on a screen that is already finishing.
                        endCallButton.setVisibility(endCallVisibility);
                        answerButton.setVisibility(answerVisibility);
                        numberText.setText(displayName);
                        loadAvatar();
                    } else {
                        finishCall(true, 0);
                    }
                } else {
                    finishCall(true, 0);
                }
            } else {
                finishCall(true, 0);
            }
        }
    }

    /**
     * A result is sent only when both flags are set and the task is 2. The notification is cleared
     * whenever checkRemoteSip is true, and the screen closes in every case.
     */
    private void finishCallWithResult(boolean checkRemoteSip, int resultCode, boolean needSend) {
        if (checkRemoteSip) {
            SipController.getInstance().clearSipNotification(this);
            if (callTask == 2) {
                if (needSend) {
                    Account account = AccountStore.getActiveAccount(MirariaSipActivity.this);
                    if (account != null) {
                        SipRequestData sipReq = new SipRequestData(userKey, account.getUserKey(), sipKey, resultCode);
                        sipReq.setMsgRoomKey(msgRoomKey);
                        MessengerCenterService.sendSipResult(this, sipReq);
                    }
                }
            }
        }
        closeCallScreen();
    }

    /**
     * cancelSipCall is sent only when both myUserKey and sipKey are non-empty. The stored active
     * call is overwritten with empty values either way.
     */
    private void sendCallRecord(String myUserKey, String userKey, String sipKey, String msgRoomKey) {
        if (!TextUtils.isEmpty(myUserKey) && !TextUtils.isEmpty(sipKey)) {
            SipRequestData sipReq = new SipRequestData(myUserKey, userKey, sipKey);
            sipReq.setMsgRoomKey(msgRoomKey);
            MessengerCenterService.cancelSipCall(this, sipReq);
        }
        CallStateStore.saveActiveCall(this, "", "", "", false, "", false);
    }

    /**
     * Only dialog 7, from checkCallPermissions, acts here and closes with result 0; answer dialogs
     * 5 and 6 are ignored.
     */
    @Override
    public void onDialogResult(int dialogId, String[] results) {
        switch (dialogId) {
            case 7:
                finishCall(true, 0);
                break;
        }
    }

    /**
     * Returns false and starts nothing when SipController reports SIP unavailable. Otherwise it
     * launches without task flags, so the caller's context decides the task.
     */
    public static boolean startSipDialerIfRegistered(Context context, String server, int serverPort, String userKey, String displayName, boolean serverUdp, String myPhone,
                                                    String password, String sipToPhone, String sipKey, int task, boolean isVideo, String msgRoomKey) {
        boolean isSipAvailable = SipController.getInstance().isSipAvailable(context);
        if (isSipAvailable) {
            return startSipIntent(context, false, server, serverPort, userKey, displayName, serverUdp, myPhone, password, sipToPhone, sipKey, task, isVideo, msgRoomKey);
        }
        return false;
    }

    /**
     * Fills the same extra keys that handleIntent reads, sets the dialer action it accepts, and
     * passes sipToPhone as the data URI that task 1 turns into targetNumber. Always returns true
     * after startActivity.
     */
    public static boolean startSipIntent(Context context, boolean isNewTask, String server, int serverPort, String userKey, String displayName, boolean serverUdp, String myPhone,
                                         String password, String sipToPhone, String sipKey, int task, boolean isVideo, String msgRoomKey) {
        Intent intent = new Intent(context, MirariaSipActivity.class);
        if (isNewTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        intent.setAction("com.miraria.globalmessenger_v2.action_sip_dialer");
        intent.setData(Uri.parse(sipToPhone));
        intent.putExtra("bundle_extra_task", task);
        intent.putExtra("bundle_extra_my_phone", myPhone);
        intent.putExtra("bundle_extra_user_key", userKey);
        intent.putExtra("bundle_extra_display_name", displayName);
        intent.putExtra("bundle_extra_server", server);
        intent.putExtra("bundle_extra_server_port", serverPort);
        intent.putExtra("bundle_extra_server_udp", serverUdp);
        intent.putExtra("bundle_extra_password", password);
        intent.putExtra("bundle_extra_sip_key", sipKey);
        intent.putExtra("bundle_extra_sip_video", isVideo);
        intent.putExtra("bundle_extra_msg_room_key", msgRoomKey);
        context.startActivity(intent);
        return true;
    }
}
