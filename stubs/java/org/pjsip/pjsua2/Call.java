// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * No media: makeCall moves the call to CALLING; the INVITE reaches an account of this process
 * registered under the called URI one network delay later (onIncomingCall there, EARLY here).
 * Answering with 200 moves the answering leg to CONNECTING; the 200 confirms the calling leg a
 * delay later and its ACK the answering leg a delay after that. Any other answer or a hangup
 * disconnects this leg at once and the other a delay later. Each change is reported through
 * onCallState; what comes over the network comes on the main thread.
 */
public class Call {
    /** How long a message takes to reach the other side. */
    private static final long NETWORK_DELAY_MS = 500;
    private static int nextId;
    private static final Map<Integer, Call> pendingIncoming = new ConcurrentHashMap<>();

    private final int id;
    private final Account account;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String remoteUri = "";
    private Call peer;

    public Call(Account account) {
        this(account, newId());
    }

    /** The incoming leg of onIncomingCall: prm.getCallId() names it. */
    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        Call caller = pendingIncoming.remove(callId);
        if (caller != null) {
            peer = caller;
            caller.peer = this;
            remoteUri = caller.account.getIdUri() == null ? "" : caller.account.getIdUri();
            state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        }
    }

    private static synchronized int newId() {
        return nextId++;
    }

    public int getId() {
        return id;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        remoteUri = dstUri;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
        // A URI with no account registered in this process gets no reply, so the call stays
        // CALLING until hangup; pjsua2 would send the INVITE over the network and end the call on
        // an error response or timeout.
        Account callee = Account.find(dstUri);
        if (callee != null && callee != account) {
            send(() -> {
                if (state != pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                    return;
                }
                int incomingId = newId();
                pendingIncoming.put(incomingId, this);
                callee.onIncomingCall(new OnIncomingCallParam(incomingId));
                pendingIncoming.remove(incomingId);
                if (peer != null && state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
                    setState(pjsip_inv_state.PJSIP_INV_STATE_EARLY);
                }
            });
        }
    }

    public void answer(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING || peer == null) {
            return;
        }
        if (prm.getStatusCode() == pjsip_status_code.PJSIP_SC_OK) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_CONNECTING);
            Call caller = peer;
            send(() -> {
                if (caller.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    return;
                }
                caller.setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
                send(() -> {
                    if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
                        setState(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED);
                    }
                });
            });
        } else {
            // Any other code, 180 Ringing included, ends the call here; in pjsua2 a provisional
            // 1xx answer keeps the call and moves it to EARLY, and only a final 3xx to 6xx code
            // ends it.
            hangup(prm);
        }
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
            Call other = peer;
            if (other != null) {
                send(() -> {
                    if (other.state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                        other.setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
                    }
                });
            }
        }
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo(id, state, remoteUri);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void delete() {
    }

    private static void send(Runnable message) {
        new Handler(Looper.getMainLooper()).postDelayed(message, NETWORK_DELAY_MS);
    }

    private void setState(pjsip_inv_state newState) {
        state = newState;
        onCallState(new OnCallStateParam());
    }
}
