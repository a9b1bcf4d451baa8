// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

public class OnRegStateParam {
    private final pjsip_status_code code;
    private final int expiration;
    private final String reason;

    public OnRegStateParam(pjsip_status_code code, int expiration, String reason) {
        this.code = code;
        this.expiration = expiration;
        this.reason = reason;
    }

    public pjsip_status_code getCode() {
        return code;
    }

    public int getExpiration() {
        return expiration;
    }

    public String getReason() {
        return reason;
    }
}
