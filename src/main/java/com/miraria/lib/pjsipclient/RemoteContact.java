/*
 * Holds an immutable display name and address. parse splits a remote SIP URI into that pair, and
 * getUser narrows the address to its user part. Null or empty input gives two empty strings.
 */
package com.miraria.lib.pjsipclient;

import android.text.TextUtils;

/**
 * The other party of a call, read from the remote SIP URI of the call, for example
 * {@code "Kim" <sip:1001@10.0.0.1:5060>}: the quoted display name and the address inside the
 * angle brackets (the whole text when there are none).
 */
public class RemoteContact {
    private final String displayName;
    private final String address;

    public RemoteContact(String displayName, String address) {
        this.displayName = displayName;
        this.address = address;
    }

    public static RemoteContact parse(String remoteUri) {
        if (TextUtils.isEmpty(remoteUri)) {
            return new RemoteContact("", "");
        }
        String text = remoteUri.trim();
        String name = "";
        String address = text;
        int open = text.indexOf('<');
        // The first '<' and the last '>' pick the outer brackets. When they are missing or out of
        // order, the name stays empty and the address is the whole trimmed text.
        int close = text.lastIndexOf('>');
        if (open >= 0 && close > open) {
            address = text.substring(open + 1, close).trim();
            name = text.substring(0, open).trim();
            // Quotes are stripped only when the name both starts and ends with one; the length
            // check keeps a lone '"' from counting as a pair.
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
        }
        return new RemoteContact(name, address);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The user part of the address, e.g. 1001 for sip:1001@10.0.0.1:5060.
     */
    public String getUser() {
        String user = address;
        int colon = user.indexOf(':');
        // The scheme is dropped only when the address starts with "sip" and has a colon. An
        // address with no scheme, such as "1001@host", still gives "1001".
        if (user.startsWith("sip") && colon >= 0) {
            user = user.substring(colon + 1);
        }
        int at = user.indexOf('@');
        return at >= 0 ? user.substring(0, at) : user;
    }
}
