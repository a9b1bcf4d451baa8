package com.miraria.lib.pjsipclient.util;

public class StubChecker {
    public boolean isUnsupported() {
        // Any call throws a NullPointerException.
        throw null;
    }

    public void stop() {
        // Like isUnsupported: any call throws a NullPointerException.
        throw null;
    }
}
