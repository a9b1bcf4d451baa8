/*
 * Base screen for a SIP call. It binds to SipService, listens for call events, keeps the device
 * awake, and finishes itself when the call or the SIP stack ends. onCreate adds window flags, lets
 * the subclass build views through initViews, creates a wake lock and a quit timer, binds the
 * service, registers callListener, reads the CallInfo from the launching intent and creates the
 * CallScreenHelper. onDestroy undoes these steps. Once connected, the service gets a video
 * callback whose frames go to onVideoFrame. Preview surface and rotation updates are sent only
 * while callEnded is false. Subclasses react to state, flags, errors and frames through the
 * abstract hooks.
 */
package app.messenger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.miraria.lib.pjsipclient.CallActionHandler;
import com.miraria.lib.pjsipclient.CallInfo;
import com.miraria.lib.pjsipclient.ISipService;
import com.miraria.lib.pjsipclient.SipCallback;
import com.miraria.lib.pjsipclient.SipEventListener;
import com.miraria.lib.pjsipclient.SipService;
import com.miraria.lib.pjsipclient.util.CallScreenHelper;
import com.miraria.lib.pjsipclient.util.DeviceUtils;
import com.miraria.lib.pjsipclient.util.Logger2;

import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseCallActivity extends AppCompatActivity implements CallScreenHelper.Listener {

    /**
     * Runs on the quit timer's background thread; closeActivity is synchronized on the activity,
     * the same lock scheduleQuit and onDestroy use.
     */
    private class QuitTimerTask extends TimerTask {
        @Override
        public void run() {
            closeActivity();
        }
    }

    private PowerManager.WakeLock wakeLock;
    private Timer quitTimer;
    private int rotation;
    boolean serviceBound;
    /**
     * Frames are passed to the subclass only while a service reference exists; after
     * onServiceDisconnected clears sipService they are dropped.
     */
    private SipCallback videoCallback = new SipCallback.Stub() {
        @Override
        public void onVideoFrame(int callId, Bitmap bitmap, int length, int length2) {
            if (sipService != null) {
                BaseCallActivity.this.onVideoFrame(callId, bitmap, length, length2);
            }
        }
    };
    /**
     * Set by the listener's onStopped; isCallActive returns its negation, and it gates every
     * updatePreviewSurface and setCallOption call.
     */
    protected boolean callEnded;
    protected CallInfo callInfo;
    protected int callState;
    SipEventListener callListener;
    protected CallScreenHelper helper;
    protected ISipService sipService;
    private ServiceConnection serviceConnection;

    /**
     * Forwards surface changes to the service as the preview surface of the current call, only
     * when callInfo is pinned and the call is still active.
     */
    public class CallVideoRenderer implements SurfaceHolder.Callback {
        /**
         * Sent as the last argument of updatePreviewSurface in applySurface; callers set it
         * through setReady before the surface changes.
         */
        private boolean ready;

        public CallVideoRenderer(SurfaceView view) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            applySurface(holder);
        }
        public void setReady(boolean ready) {
            this.ready = ready;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            if (callInfo != null && callInfo.isPinned()) {
                boolean call_active = isCallActive();
                if (!call_active) {
                    Logger2.log("DKM","SEND STOP PREVIEW HERE WILL BE CRASH DEAD_OBJECT_EXCEPTION");
                }else {
                    Logger2.log("DKM","SEND NORMAL");
                }
                // When the surface is destroyed, the service is given the same surface with the
                // flag false; nothing is sent once the call has ended or with no service bound.
                if (sipService == null) return;
                if (call_active) {
                    try {
                        sipService.updatePreviewSurface(callInfo.getName(), callInfo.getId(), holder.getSurface(), false);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void applySurface(SurfaceHolder holder) {
            if (callInfo != null && callInfo.isPinned()) {
                if (sipService != null && isCallActive()) {
                    try {
                        sipService.updatePreviewSurface(callInfo.getName(), callInfo.getId(), holder.getSurface(), ready);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public BaseCallActivity() {
        this.sipService = null;
        // Holds 102 until the first onCallState report overwrites it.
        this.callState = 102;

        this.serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // Converts the binder to the service interface. A failure to register the video
                // callback is ignored, leaving the service usable without frames.
                BaseCallActivity.this.sipService = ISipService.ISipServiceStub.asInterface(service);
                try {
                    BaseCallActivity.this.sipService.registerCallback(videoCallback);
                } catch (Exception e2) {
                }
                // For a pinned call, the subclass's camera state is set from the stored muted flag
                // as soon as the service is available.
                if (BaseCallActivity.this.callInfo != null && BaseCallActivity.this.callInfo.isPinned()) {
                    BaseCallActivity.this.applyCameraState(BaseCallActivity.this.callInfo.isMuted());
                }
                BaseCallActivity.this.serviceBound = true;
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                BaseCallActivity.this.sipService = null;
                BaseCallActivity.this.serviceBound = false;
            }
        };

        // Dispatches service events to the abstract hooks; it is registered in onCreate and
        // unregistered in onDestroy, both with this activity.
        this.callListener = new SipEventListener() {
            @Override
            protected void onCallStatus(int callId, int state) {
                onCallStateChanged(callId, state);
            }

            @Override
            public void onStreamState(boolean audioPinned, boolean secondFlag) {
                super.onStreamState(audioPinned, secondFlag);
                onStreamFlags(audioPinned, secondFlag);
            }

            @Override
            public void onStackStatus(boolean on) {
                super.onStackStatus(on);
                // A stopped stack closes the screen through scheduleQuit, whatever state the
                // current call is in.
                if (!on) {
                    Logger2.log("CallActivity", "onStackStatus = " + on);
                    scheduleQuit();
                }
            }

            @Override
            public void onCallFlagsChanged(boolean audiable, boolean visable) {
                super.onCallFlagsChanged(audiable, visable);
                onCallFlags(audiable, visable);
            }

            @Override
            public void onError(int stereoFlags, String message) {
                super.onError(stereoFlags, message);
                onCallError(stereoFlags, message);
            }

            @Override
            public void onCallState(final String accountName, int callId, final int state, String remoteUri, long connectDuration, boolean hold, boolean remoteHold, boolean pinned, boolean mini) {
                super.onCallState(accountName, callId, state, remoteUri, connectDuration, hold, remoteHold, pinned, mini);
                // Stored before any filtering, so callState holds the latest reported state even
                // when the method returns early.
                callState = state;
                // States 102 to 105 acquire the wake lock if it is not held. State 107 for this
                // call's account and id tells the subclass, then closes the screen without
                // touching callInfo or the helper. Any other state, including 107 for another
                // call, falls through to the common update. For example, 107 for id 3 while
                // callInfo has id 5 updates callInfo and refreshes the helper.
                if (state != 103 &&
                        state != 104 &&
                        state != 102 &&
                        state != 105)
                {
                    // state 107 for this call closes the screen
                    if(state == 107) {
                        if(callInfo != null && callInfo.getName().equals(accountName) && callInfo.getId() == callId) {
                            BaseCallActivity.this.onCallEvent(accountName, callId, state, remoteUri, connectDuration, hold, remoteHold, mini);
                            Logger2.log("CallActivity", "onCallState = " + state);
                            scheduleQuit();
                            return;
                        }
                    }
                } else if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                if(callInfo != null) {
                    // The hold flag is stored as the muted state; for a pinned call it also drives
                    // applyCameraState.
                    callInfo.setMuted(hold);
                    callInfo.setPinned(pinned);
                    if(callInfo.isPinned()){
                        applyCameraState(hold);
                    }
                }
                BaseCallActivity.this.onCallEvent(accountName, callId, state, remoteUri, connectDuration, hold, remoteHold, mini);
                helper.refresh();
            }

            @Override
            public void onStopped() {
                super.onStopped();
                callEnded = true;
            }
        };
    }

    protected abstract void onStreamFlags(boolean audiable, boolean visable);

    protected abstract void onCallError(int stereoFlags, String message);

    /**
     * Releases the wake lock and resets the helper mode. It then finishes after 500 ms through the
     * timer, or at once when onDestroy has already cancelled and cleared the timer.
     */
    private synchronized void scheduleQuit() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        helper.setMode(0);
        if (quitTimer != null) {
            quitTimer.schedule(new QuitTimerTask(), 500L);
        } else {
            closeActivity();
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }

    protected abstract void initViews();

    protected abstract void onCallStateChanged(int callId, int state);

    protected abstract void onCallEvent(String accountName, int callId, int state, String remoteUri, long connectDuration, boolean hold, boolean remoteHold, boolean mini);

    protected abstract void onCallFlags(boolean started, boolean finishing);

    @Override
    public void onStateChanged(boolean enabled) {
        // do nothing
    }

    protected abstract void onVideoFrame(int callId, Bitmap bitmap, int length, int length2);

    /**
     * Sends the current display rotation as the call option; its only caller,
     * onConfigurationChanged, has already checked that callInfo is non-null.
     */
    private void sendRotation() {
        try {
            if (this.sipService != null && isCallActive()) {
                this.sipService.setCallOption(this.callInfo.getName(), this.callInfo.getId(), this.rotation);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The video callback is unregistered before unbinding, while the binder may still be
     * reachable. Any failure, including unbinding a connection that is not bound, is swallowed.
     */
    private synchronized void unbindSipService() {
        try {
            if (this.sipService != null) {
                try {
                    this.sipService.unregisterCallback(this.videoCallback);
                } catch (RemoteException e) {
                }
            }
            unbindService(this.serviceConnection);
        } catch (Exception e2) {
        }
    }

    private synchronized void bindSipService() {
        try {
            // BIND_AUTO_CREATE starts the service if needed; sipService and serviceBound are set
            // later in onServiceConnected, not here.
            bindService(new Intent(this, SipService.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e){}
    }

    protected void refreshCallNotification() {
        if (callInfo != null) {
            CallActionHandler.refresh(this, callInfo.getName(), callInfo.getId());
        } else {
            // With no CallInfo, the notification is refreshed with an empty name and id -1.
            CallActionHandler.refresh(this, "", -1);
        }
    }

    protected final boolean isCallActive() {
        return !this.callEnded;
    }

    protected final boolean isScreenOn() {
        PowerManager pow = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive is used from API 21; older releases fall back to isScreenOn.
        return DeviceUtils.isSdkAtLeast(21) ? pow.isInteractive() : pow.isScreenOn();
    }

    protected synchronized void closeActivity() {
        // Suppresses the exit animation before finishing.
        overridePendingTransition(0, 0);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.callInfo != null) {
            this.rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            sendRotation();
        }
    }

    protected abstract void applyCameraState(boolean toggle);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(6815872);
        super.onCreate(savedInstanceState);
        initViews();
        // The wake lock is not reference counted, so one release frees it no matter how many times
        // onCallState acquired it.
        this.wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(805306378, "messenger:pjsip_call");
        this.wakeLock.setReferenceCounted(false);
        if (this.quitTimer == null) {
            this.quitTimer = new Timer("Quit-timer");
        }
        bindSipService();
        this.callListener.register(this);
        // May be null when the intent lacks this extra; later methods check callInfo before use.
        this.callInfo = (CallInfo) getIntent().getParcelableExtra("com.miraria.lib.pjsipclient.bundle.callInfo");
        refreshCallNotification();
        CallActionHandler.init(this);
        if (this.callInfo != null) {
            CallActionHandler.register(this, this.callInfo.getName(), this.callInfo.getId());
        }
        // The activity serves as both context and listener of the helper; onCallState calls
        // helper.refresh, and onStart, onStop and scheduleQuit drive it.
        this.helper = new CallScreenHelper(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.wakeLock != null && this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        unbindSipService();
        this.helper.stop();
        this.helper.setMode(0);
        this.callListener.unregister(this);
        // Holds the same lock as scheduleQuit, so a quit cannot be scheduled on the timer while it
        // is being cancelled. Nulling it makes later scheduleQuit calls close immediately.
        synchronized (this) {
            if (this.quitTimer != null) {
                this.quitTimer.cancel();
                this.quitTimer = null;
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refreshCallNotification();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.helper.start();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The helper is stopped only when the screen is on; with the screen off it keeps running
        // while the activity is stopped.
        if (isScreenOn()) {
            this.helper.stop();
            this.helper.setMode(0);
        }
    }

}
