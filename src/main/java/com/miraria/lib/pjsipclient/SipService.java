/*
 * Exposes the binder of the call screens: it keeps their callbacks in a `RemoteCallbackList` and
 * forwards preview surfaces and rotations to the running SIP client. Each forwarding call first
 * resolves the client through `clientFor`, then logs a warning when no client matches or the
 * client reports no such call.
 */
package com.miraria.lib.pjsipclient;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.view.Surface;

import com.miraria.lib.pjsipclient.util.Logger2;

/**
 * The bound service of the call screens. It keeps the screens' SipCallbacks (for video frames) and
 * hands a call's preview surface and display rotation to the running SipClient (CallActionHandler
 * holds it). A request for another account or an unknown call is ignored.
 */
public class SipService extends Service {
    private static final String TAG = "SipService";

    /**
     * `RemoteCallbackList` drops a callback on its own when the binder of the process that holds
     * it dies, and `kill` in `onDestroy` clears it.
     */
    private final RemoteCallbackList<SipCallback> callbacks = new RemoteCallbackList<>();

    private final ISipService.ISipServiceStub binder = new ISipService.ISipServiceStub() {
        @Override
        public void registerCallback(SipCallback callback) {
            // Null callbacks are skipped, since registering null would fail inside the list.
            if (callback != null) {
                callbacks.register(callback);
            }
        }

        @Override
        public void unregisterCallback(SipCallback callback) {
            if (callback != null) {
                callbacks.unregister(callback);
            }
        }

        @Override
        public void updatePreviewSurface(String accountName, int callId, Surface surface, boolean ready) {
            SipClient client = clientFor(accountName);
            // `setPreview` returning false means the client has no such call; the request is then
            // only logged, never retried.
            if (client == null || !client.setPreview(callId, surface, ready)) {
                Logger2.warn(TAG, "no call " + accountName + "/" + callId + " for the preview");
            }
        }

        @Override
        public void setCallOption(String accountName, int callId, int rotation) {
            SipClient client = clientFor(accountName);
            if (client == null || !client.setRotation(callId, rotation)) {
                Logger2.warn(TAG, "no call " + accountName + "/" + callId + " for the rotation");
            }
        }
    };

    /**
     * Returns null unless a client is running and the account name equals its phone, so a null
     * name or an unmatched account always yields null.
     */
    private static SipClient clientFor(String accountName) {
        SipClient client = CallActionHandler.getClient();
        if (client == null || accountName == null || !accountName.equals(client.getMyPhone())) {
            return null;
        }
        return client;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        callbacks.kill();
        super.onDestroy();
    }
}
