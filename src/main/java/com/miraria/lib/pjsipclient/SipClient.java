/*
 * Drives one SIP account on pjsua2. The setters fill in the server, port, transport, number,
 * password and session before start; start then builds the endpoint with one UDP or TCP transport
 * and creates the account, which registers. Outgoing calls from makeCall and incoming calls
 * answered by ClientAccount stay in calls, keyed by their call id, until state 107 or stop. The
 * pjsua2 callbacks post registration, call-state, stream and error events through
 * SipEventListener. Public methods are synchronized on the client, and the callbacks take that
 * lock only to change the map.
 */
package com.miraria.lib.pjsipclient;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Surface;

import com.miraria.lib.pjsipclient.util.SipStateMapper;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.TransportConfig;
import org.pjsip.pjsua2.pjsip_transport_type_e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One SIP account on pjsua2: the server and credentials, and once started the endpoint, the
 * registration and the calls. Every change is posted to SipEventListener.
 */
public class SipClient {
    private String server;
    /**
     * The port goes only into the registrar URI; the identity URI carries no port.
     */
    private int port = 5060;
    private boolean tcp;
    private String myPhone;
    private String password;
    private String session;
    private boolean video;

    private Context context;
    private Endpoint endpoint;
    private ClientAccount account;
    private final Map<Integer, ClientCall> calls = new HashMap<>();

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isTcp() {
        return tcp;
    }

    public void setTcp(boolean tcp) {
        this.tcp = tcp;
    }

    public String getMyPhone() {
        return myPhone;
    }

    public void setMyPhone(String myPhone) {
        this.myPhone = myPhone;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The messenger session the calls belong to, sent with each call, and the default media. */
    public void setSession(String session, boolean video) {
        this.session = session;
        this.video = video;
    }

    public boolean isVideo() {
        return video;
    }

    public synchronized boolean isStarted() {
        // A failed start leaves the endpoint null, so it also reads as not started.
        return endpoint != null;
    }

    /** Starts the endpoint and registers the account; the result arrives as a registration event. */
    public synchronized void start(Context context) {
        // A second start does nothing, so changes to the port or transport take effect only after
        // stop.
        if (endpoint != null) {
            return;
        }
        this.context = context.getApplicationContext();
        try {
            endpoint = new Endpoint();
            endpoint.libCreate();
            endpoint.libInit(new EpConfig());
            endpoint.transportCreate(tcp ? pjsip_transport_type_e.PJSIP_TRANSPORT_TCP
                    : pjsip_transport_type_e.PJSIP_TRANSPORT_UDP, new TransportConfig());
            endpoint.libStart();
            // The stack-up event is posted before the account exists. If creating the account then
            // fails, the catch block tears the endpoint down again.
            SipEventListener.postStack(this.context, true);

            AccountConfig config = new AccountConfig();
            config.setIdUri("sip:" + myPhone + "@" + server);
            config.getRegConfig().setRegistrarUri("sip:" + server + ":" + port + (tcp ? ";transport=tcp" : ""));
            // The realm "*" lets this one credential answer any realm.
            config.getSipConfig().getAuthCreds().add(new AuthCredInfo("digest", "*", myPhone, 0, password));
            account = new ClientAccount();
            account.create(config);
        } catch (Exception e) {
            // Cleanup runs in the reverse order of creation: the account first, then the endpoint.
            if (account != null) {
                account.delete();
                account = null;
            }
            if (endpoint != null) {
                endpoint.libDestroy();
                endpoint.delete();
                endpoint = null;
            }
            SipEventListener.postError(this.context, 0, e.getMessage());
            // The failure is also posted as a registration event carrying the exception message.
            SipEventListener.postRegState(this.context, e.getMessage(), 4);
        }
    }

    /** Calls the number on the given server; the call's id, or -1 when it could not be placed. */
    public synchronized int makeCall(String callServer, String number, boolean videoCall) {
        // account is null before start and after a failed start or stop.
        if (account == null) {
            SipEventListener.postCallEvent(context, "Not registered", -1, null);
            return -1;
        }
        // For number 2002 with no call server, the URI is sip:2002@server. A number that already
        // starts with "sip:" is used as given but still gets the session header.
        String uri = number.startsWith("sip:") ? number
                : "sip:" + number + "@" + (TextUtils.isEmpty(callServer) ? server : callServer);
        if (!TextUtils.isEmpty(session)) {
            // With session abc, the URI ends in ?X-Session=abc.
            uri += "?X-Session=" + session;
        }
        ClientCall call = new ClientCall(account, videoCall);
        try {
            call.makeCall(uri, new CallOpParam(true));
            // A call enters the map only after makeCall succeeds, and the catch block removes its
            // id again.
            calls.put(call.getId(), call);
        } catch (Exception e) {
            calls.remove(call.getId());
            SipEventListener.postCallEvent(context, e.getMessage(), -1, null);
            return -1;
        }
        // The event uses this account's own number as the account name.
        SipEventListener.postCallEvent(context, "Calling", call.getId(), new CallInfo(myPhone, call.getId(), null));
        return call.getId();
    }

    /** Hangs up every call, unregisters and stops the endpoint. */
    public synchronized void stop() {
        // The loop walks a copy, so removals from calls while hanging up, through the 107 path of
        // onCallState, cannot disturb it.
        for (ClientCall call : new ArrayList<>(calls.values())) {
            try {
                call.hangup(new CallOpParam(true));
            } catch (Exception ignored) {
            }
        }
        calls.clear();
        // The account is shut down and deleted before the endpoint is destroyed.
        if (account != null) {
            account.shutdown();
            account.delete();
            account = null;
        }
        if (endpoint != null) {
            endpoint.libDestroy();
            endpoint.delete();
            endpoint = null;
            // The stopped events are posted only when an endpoint was running, so stopping a
            // client that never started posts nothing.
            SipEventListener.postStack(context, false);
            SipEventListener.postStopped(context);
        }
    }

    /** Keeps the preview surface of a call's screen and whether it is ready; false when no such call. */
    public synchronized boolean setPreview(int callId, Surface surface, boolean ready) {
        ClientCall call = calls.get(callId);
        if (call == null) {
            return false;
        }
        // When not ready, null is kept so that a surface which went away is not held on to.
        call.preview = ready ? surface : null;
        return true;
    }

    /** Keeps the display rotation of a call's screen; false when no such call. */
    public synchronized boolean setRotation(int callId, int rotation) {
        ClientCall call = calls.get(callId);
        if (call == null) {
            return false;
        }
        call.rotation = rotation;
        return true;
    }

    public synchronized List<Integer> getCallIds() {
        // Returns a snapshot of the ids, so callers cannot change the map.
        return new ArrayList<>(calls.keySet());
    }

    private class ClientAccount extends Account {
        @Override
        public void onRegState(OnRegStateParam prm) {
            // The event carries pjsua's reason text and the code mapped by SipStateMapper.
            SipEventListener.postRegState(context, prm.getReason(), SipStateMapper.getRegStateCode(prm));
        }

        /**
         * The call was already accepted through the messenger (the call screen answered the call
         * request once registered), so the SIP leg is answered at once.
         */
        @Override
        public void onIncomingCall(OnIncomingCallParam prm) {
            ClientCall call;
            // The lock covers only the map; answering happens outside it.
            synchronized (SipClient.this) {
                // An incoming call takes the default media from setSession, not a per-call choice.
                call = new ClientCall(this, prm.getCallId(), video);
                calls.put(call.getId(), call);
            }
            try {
                call.answer(new CallOpParam(true));
            } catch (Exception e) {
                // A failed answer posts an error with the call's id; the call stays in the map
                // until state 107 or stop.
                SipEventListener.postError(context, call.getId(), e.getMessage());
            }
        }
    }

    private class ClientCall extends Call {
        private final boolean videoCall;
        private long connectedAt;
        private Surface preview;
        private int rotation;

        ClientCall(Account account, boolean videoCall) {
            super(account);
            this.videoCall = videoCall;
        }

        ClientCall(Account account, int callId, boolean videoCall) {
            super(account, callId);
            this.videoCall = videoCall;
        }

        @Override
        public void onCallState(OnCallStateParam prm) {
            try {
                org.pjsip.pjsua2.CallInfo info = getInfo();
                int state = SipStateMapper.getInvStateCode(info.getState());
                // connectedAt is set only at the first 106, so later events measure from the first
                // confirmation.
                if (state == 106 && connectedAt == 0) {
                    connectedAt = SystemClock.elapsedRealtime();
                }
                // Whole seconds since confirmation: 65.4 s gives 65, and the value is 0 before the
                // call is confirmed.
                long duration = connectedAt == 0 ? 0 : (SystemClock.elapsedRealtime() - connectedAt) / 1000;
                SipEventListener.postCallState(context, myPhone, info.getId(), state, info.getRemoteUri(), duration, false, videoCall);
                if (state == 105) {
                    // Answered: the call goes to its screen before the other side's ACK confirms it.
                    SipEventListener.postCallUpdated(context, new CallInfo(myPhone, info.getId(), null));
                } else if (state == 106) {
                    // Audio is always reported as flowing on confirmation, and video only for a
                    // video call.
                    SipEventListener.postStream(context, true, videoCall);
                } else if (state == 107) {
                    synchronized (SipClient.this) {
                        // The finished call leaves the map under the client's lock, so setPreview
                        // and setRotation then return false for its id.
                        calls.remove(info.getId());
                    }
                }
            } catch (Exception e) {
                // The error carries this call's own id, since info may not have been read.
                SipEventListener.postError(context, getId(), e.getMessage());
            }
        }
    }
}
