/*
 * These are plain range checks on state codes; 101 and 106 count as neither in progress nor ended.
 */
package com.miraria.lib.pjsipclient;

/**
 * Groups the call states of SipStateMapper (101 null to 107 disconnected): a call is in progress
 * from calling (102) to connecting (105), talking at confirmed (106) and ended at disconnected (107).
 */
public final class CallStateChecker {
    private CallStateChecker() {
    }

    public static boolean isInProgress(int state) {
        return state >= 102 && state <= 105;
    }

    public static boolean isEnded(int state) {
        return state == 107;
    }
}
