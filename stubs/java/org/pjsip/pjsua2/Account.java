// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Registration is not sent anywhere: create() with a registrar and credentials reports a
 * successful registration at once, without them a failed one. A registered account is kept by
 * its id URI, in this process, so that a Call to that URI reaches it (onIncomingCall).
 */
public class Account {
    private static final Map<String, Account> registered = new ConcurrentHashMap<>();

    private AccountConfig config;

    /**
     * onRegState runs inside create, on the caller's thread, before it returns; in pjsua2 the
     * registration result arrives later from the library's own thread after the registrar answers.
     */
    public void create(AccountConfig config) throws Exception {
        this.config = config;
        boolean complete = config.getRegConfig().getRegistrarUri() != null && !config.getSipConfig().getAuthCreds().isEmpty();
        if (complete && config.getIdUri() != null) {
            registered.put(config.getIdUri(), this);
        }
        onRegState(complete ? new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 300, "OK")
                : new OnRegStateParam(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE, 0, "Not configured"));
    }

    public void onRegState(OnRegStateParam prm) {
    }

    /** A call to this account's URI arrived; answer it with a Call made from prm's call id. */
    public void onIncomingCall(OnIncomingCallParam prm) {
    }

    public void shutdown() {
        if (config != null) {
            registered.remove(config.getIdUri(), this);
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 0, "Unregistered"));
            config = null;
        }
    }

    public void delete() {
    }

    String getIdUri() {
        return config == null ? null : config.getIdUri();
    }

    /** The registered account of a request URI (its parameters and headers dropped), or null. */
    static Account find(String uri) {
        String target = uri.replaceFirst("[;?].*$", "");
        return registered.get(target);
    }
}
