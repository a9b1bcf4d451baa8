/*
 * Returns true only when TelephonyManager reports the phone state as off-hook, so a call that is
 * only ringing gives false.
 */
package com.miraria.lib.pjsipclient.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class CallStateUtil {
    public static boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK;
    }
}
