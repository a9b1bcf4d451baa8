// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

public class CallInfo {
    private final int id;
    private final pjsip_inv_state state;
    private final String remoteUri;

    public CallInfo(int id, pjsip_inv_state state, String remoteUri) {
        this.id = id;
        this.state = state;
        this.remoteUri = remoteUri;
    }

    public int getId() {
        return id;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    /**
     * Gives the full enum name, such as PJSIP_INV_STATE_CALLING; pjsua2 fills the state text from
     * pjsip's short state names, such as CALLING.
     */
    public String getStateText() {
        return state.name();
    }

    public String getRemoteUri() {
        return remoteUri;
    }
}
