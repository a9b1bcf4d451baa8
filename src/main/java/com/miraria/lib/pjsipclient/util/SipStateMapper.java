/*
 * Maps pjsua2 registration results and INVITE session states to plain integer codes.
 */
package com.miraria.lib.pjsipclient.util;

import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class SipStateMapper {

    /**
     * OK with an expiration of 0 returns 3, and OK with a non-zero expiration returns 2. Any other
     * status code returns 4.
     */
    public static int getRegStateCode(OnRegStateParam prm) {
        if (prm.getCode() == pjsip_status_code.PJSIP_SC_OK) {
            if (prm.getExpiration() == 0) {
                return 3;
            } else {
                return 2;
            }
        }
        return 4;
    }

    /**
     * Maps the seven states from NULL through DISCONNECTED to 101 through 107, in that order. Any
     * other value, including null, falls through to 101, the same code as NULL.
     */
    public static int getInvStateCode(pjsip_inv_state state) {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            return 101;
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CALLING) {
            return 102;
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_INCOMING) {
            return 103;
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_EARLY) {
            return 104;
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            return 105;
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            return 106;
        } else if (state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return 107;
        }
        return 101;
    }

}
