/*
 * Holds one login's values. userId, deviceKey and type are fixed and together form its storage key
 * in DigitalLoginOps, while enabled and the token may change.
 */
package com.garteno.digital_authentication.provider;

/**
 * One stored login of the app lock: whose it is (user id and device key), the lock type, the
 * account it belongs to, whether it is enabled, and the secret token kept for the biometric
 * login (the account's password).
 */
public class DigitalLogin {
    private final String userId;
    private final String deviceKey;
    private final int type;
    private final String accountKey;
    /**
     * Changing it affects only this object. It is stored only when the login is passed to
     * DigitalLoginOps.saveLogin.
     */
    private boolean enabled;
    /**
     * Null until set. DigitalLoginOps writes it only when non-empty and restores it only when
     * present, so an empty token reads back as null.
     */
    private String tokenKey;

    public DigitalLogin(String userId, String deviceKey, int type, String accountKey, boolean enabled) {
        this.userId = userId;
        this.deviceKey = deviceKey;
        this.type = type;
        this.accountKey = accountKey;
        this.enabled = enabled;
    }

    public String getUserId() {
        return userId;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public int getType() {
        return type;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    /** The secret used to log in again after a biometric unlock. */
    public String getPassword() {
        // Returns the same field as getTokenKey.
        return tokenKey;
    }
}
