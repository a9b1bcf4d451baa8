/*
 * Carries the SIP client's events from the static post methods to every registered listener,
 * through one local broadcast action. Each post method builds an intent with a numeric type and
 * named extras, and `LocalBroadcastManager` delivers it to each registered receiver. There,
 * `dispatch` reads the type back and calls the matching callback with the extras, so the extra
 * names on both sides must stay identical. A listener only hears events while registered: call
 * `register` (or `attach`) before events are posted and `unregister` (or `release`) with a context
 * of the same application when done.
 */
package com.miraria.lib.pjsipclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the events of the SIP client (SipClient posts them as local broadcasts) while
 * registered, and hands each to the matching callback. Subclasses override the callbacks they
 * need; the others do nothing.
 */
public abstract class SipEventListener {
    /**
     * Package-visible so the posting code and the receiver's `IntentFilter` share one action;
     * changing it without the filter would leave every listener deaf.
     */
    static final String ACTION_EVENT = "com.miraria.lib.pjsipclient.action.EVENT";
    /**
     * The extra that selects the case in `dispatch`; every posted intent carries it, set by
     * `event`.
     */
    private static final String EXTRA_TYPE = "type";
    /**
     * Type codes start at 1 so that the default 0, returned by `getIntExtra` for an intent with no
     * type, matches no case and is dropped.
     */
    private static final int TYPE_REG_STATE = 1;
    private static final int TYPE_CALL_STATE = 2;
    private static final int TYPE_CALL_EVENT = 3;
    private static final int TYPE_CALL_UPDATED = 4;
    private static final int TYPE_STACK = 5;
    private static final int TYPE_CONNECTION = 6;
    private static final int TYPE_ERROR = 7;
    private static final int TYPE_STOPPED = 8;
    private static final int TYPE_STREAM = 9;

    /**
     * Guarded by this object's lock in `register` and `unregister`, so repeated or concurrent
     * calls register the receiver at most once and unregister it only when it is registered.
     */
    private boolean registered;
    /**
     * One receiver per listener, created with the object, so `unregisterReceiver` removes exactly
     * the instance that `registerReceiver` added.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            dispatch(intent);
        }
    };

    /**
     * A second call while registered does nothing, so callbacks never fire twice for one event.
     */
    public synchronized void register(Context context) {
        if (!registered) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_EVENT));
            registered = true;
        }
    }

    /**
     * Safe to call when not registered: the flag check skips `unregisterReceiver` on a receiver
     * that was never added.
     */
    public synchronized void unregister(Context context) {
        if (registered) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            registered = false;
        }
    }

    /**
     * Same as `register`; kept as a second entry point with identical behaviour.
     */
    public void attach(Context context) {
        register(context);
    }

    public void release(Context context) {
        unregister(context);
    }

    /** Registration: 2 registered, 3 unregistered, 4 failed. */
    public void onRegistrationState(String reason, int state) {
    }

    /** A call was placed (code is its id) or could not be (code below 0). */
    public void onCallEvent(String reason, int code, String localSdp, CallInfo callInfo) {
    }

    public void onCallUpdated(CallInfo info) {
    }

    public void onConnectionChanged(boolean connected) {
    }

    public void onError(int providerId, String message) {
    }

    protected void onCallStatus(int callId, int state) {
    }

    public void onStreamState(boolean audioPinned, boolean secondFlag) {
    }

    public void onStackStatus(boolean on) {
    }

    public void onCallFlagsChanged(boolean audible, boolean visible) {
    }

    /** A call's invite state, 101 (null) to 107 (disconnected), as SipStateMapper gives it. */
    public void onCallState(String accountName, int callId, int state, String remoteUri, long connectDuration,
                            boolean hold, boolean remoteHold, boolean pinned, boolean mini) {
    }

    public void onStopped() {
    }

    /**
     * Reads each extra with a default, so a missing extra gives null, 0, -1, 101 or false rather
     * than an exception. Unknown types fall through the switch silently.
     */
    private void dispatch(Intent intent) {
        switch (intent.getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_REG_STATE:
                onRegistrationState(intent.getStringExtra("reason"), intent.getIntExtra("state", 0));
                break;
            case TYPE_CALL_STATE: {
                // callId defaults to -1 and state to 101; both are handed on unchanged even when
                // the extras are absent.
                int callId = intent.getIntExtra("callId", -1);
                int state = intent.getIntExtra("state", 101);
                // `onCallStatus` runs before `onCallState` for the same event, so a subclass
                // overriding both sees the status first.
                onCallStatus(callId, state);
                // `postCallState` puts no `remoteHold` or `mini` extra, so for events it posts
                // these two arguments always arrive as false.
                onCallState(intent.getStringExtra("account"), callId, state, intent.getStringExtra("remoteUri"),
                        intent.getLongExtra("duration", 0), intent.getBooleanExtra("hold", false),
                        intent.getBooleanExtra("remoteHold", false), intent.getBooleanExtra("pinned", false),
                        intent.getBooleanExtra("mini", false));
                break;
            }
            case TYPE_CALL_EVENT:
                onCallEvent(intent.getStringExtra("reason"), intent.getIntExtra("code", -1),
                        intent.getStringExtra("sdp"), (CallInfo) intent.getParcelableExtra("callInfo"));
                break;
            case TYPE_CALL_UPDATED:
                onCallUpdated((CallInfo) intent.getParcelableExtra("callInfo"));
                break;
            case TYPE_STACK:
                onStackStatus(intent.getBooleanExtra("on", false));
                break;
            case TYPE_CONNECTION:
                onConnectionChanged(intent.getBooleanExtra("connected", false));
                break;
            case TYPE_ERROR:
                onError(intent.getIntExtra("code", 0), intent.getStringExtra("reason"));
                break;
            case TYPE_STOPPED:
                onStopped();
                break;
            case TYPE_STREAM:
                // Both stream callbacks receive the same two values, audio then video, so a
                // subclass may override either one.
                onStreamState(intent.getBooleanExtra("audio", false), intent.getBooleanExtra("video", false));
                onCallFlagsChanged(intent.getBooleanExtra("audio", false), intent.getBooleanExtra("video", false));
                break;
        }
    }

    /**
     * Every event starts here, so each posted intent carries the shared action plus its type code.
     */
    private static Intent event(int type) {
        return new Intent(ACTION_EVENT).putExtra(EXTRA_TYPE, type);
    }

    /**
     * `sendBroadcast` only queues the intent; the callbacks run later on the main thread, not
     * inside the post call.
     */
    private static void post(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    static void postRegState(Context context, String reason, int state) {
        post(context, event(TYPE_REG_STATE).putExtra("reason", reason).putExtra("state", state));
    }

    /**
     * Fills only the extras read for `TYPE_CALL_STATE`, except `remoteHold` and `mini`, which
     * `dispatch` then reads as false.
     */
    static void postCallState(Context context, String account, int callId, int state, String remoteUri, long duration,
                              boolean hold, boolean pinned) {
        post(context, event(TYPE_CALL_STATE).putExtra("account", account).putExtra("callId", callId)
                .putExtra("state", state).putExtra("remoteUri", remoteUri).putExtra("duration", duration)
                .putExtra("hold", hold).putExtra("pinned", pinned));
    }

    /**
     * `callInfo` travels as a parcelable extra and is cast back to `CallInfo` in `dispatch`; a
     * null callInfo reaches `onCallEvent` as null.
     */
    static void postCallEvent(Context context, String reason, int code, CallInfo callInfo) {
        post(context, event(TYPE_CALL_EVENT).putExtra("reason", reason).putExtra("code", code)
                .putExtra("sdp", "").putExtra("callInfo", callInfo));
    }

    static void postCallUpdated(Context context, CallInfo callInfo) {
        post(context, event(TYPE_CALL_UPDATED).putExtra("callInfo", callInfo));
    }

    static void postStack(Context context, boolean on) {
        post(context, event(TYPE_STACK).putExtra("on", on));
    }

    static void postConnection(Context context, boolean connected) {
        post(context, event(TYPE_CONNECTION).putExtra("connected", connected));
    }

    /**
     * The error code lands in the `providerId` parameter of `onError`, since dispatch reads the
     * `code` extra into it.
     */
    static void postError(Context context, int code, String reason) {
        post(context, event(TYPE_ERROR).putExtra("code", code).putExtra("reason", reason));
    }

    static void postStopped(Context context) {
        post(context, event(TYPE_STOPPED));
    }

    /**
     * Both flags are delivered to `onStreamState` and `onCallFlagsChanged` alike.
     */
    static void postStream(Context context, boolean audio, boolean video) {
        post(context, event(TYPE_STREAM).putExtra("audio", audio).putExtra("video", video));
    }
}
