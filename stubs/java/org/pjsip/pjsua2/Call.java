// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

/**
 * No media and no signalling: makeCall moves the call to CALLING, hangup to DISCONNECTED, and
 * each change is reported through onCallState.
 */
public class Call {
    private static int nextId;

    private final int id;
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private String remoteUri = "";

    public Call(Account account) {
        synchronized (Call.class) {
            id = nextId++;
        }
    }

    public int getId() {
        return id;
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        remoteUri = dstUri;
        setState(pjsip_inv_state.PJSIP_INV_STATE_CALLING);
    }

    public void hangup(CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            setState(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED);
        }
    }

    public CallInfo getInfo() throws Exception {
        return new CallInfo(id, state, remoteUri);
    }

    public void onCallState(OnCallStateParam prm) {
    }

    public void delete() {
    }

    private void setState(pjsip_inv_state newState) {
        state = newState;
        onCallState(new OnCallStateParam());
    }
}
