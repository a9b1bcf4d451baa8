// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

public class CallOpParam {
    private pjsip_status_code statusCode = pjsip_status_code.PJSIP_SC_OK;

    /**
     * Argument ignored; in pjsua2, true loads the default call settings.
     */
    public CallOpParam(boolean useDefaultCallSetting) {
    }

    public void setStatusCode(pjsip_status_code statusCode) {
        this.statusCode = statusCode;
    }

    public pjsip_status_code getStatusCode() {
        return statusCode;
    }
}
