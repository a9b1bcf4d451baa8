/*
 * Binds a context, user id and device key, and reads that pair's type-1 entry from DigitalLoginOps
 * on every call, with no caching.
 */
package com.garteno.digital_authentication.provider;

import android.content.Context;

/**
 * Gives the stored type-1 (fingerprint) login of one user and device key, through
 * {@link DigitalLoginOps}.
 */
public class AuthProvider {
    private final Context context;
    private final String userId;
    private final String deviceKey;

    public AuthProvider(Context context, String userId, String deviceKey) {
        this.context = context;
        this.userId = userId;
        this.deviceKey = deviceKey;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    /** The stored login, or null when there is none. */
    public DigitalLogin getLogin() {
        return DigitalLoginOps.findLogin(context, userId, deviceKey, 1);
    }

    public boolean hasLogin() {
        // Reads and parses the stored entry again. An entry that fails to parse counts as no
        // login.
        return getLogin() != null;
    }
}
