// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

public class CallOpParam {
    public CallOpParam(boolean useDefaultCallSetting) {
    }
}
