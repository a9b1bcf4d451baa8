// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

/**
 * Registration is not sent anywhere: create() with a registrar and credentials reports a
 * successful registration at once, without them a failed one.
 */
public class Account {
    private AccountConfig config;

    public void create(AccountConfig config) throws Exception {
        this.config = config;
        boolean complete = config.getRegConfig().getRegistrarUri() != null && !config.getSipConfig().getAuthCreds().isEmpty();
        onRegState(complete ? new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 300, "OK")
                : new OnRegStateParam(pjsip_status_code.PJSIP_SC_SERVICE_UNAVAILABLE, 0, "Not configured"));
    }

    public void onRegState(OnRegStateParam prm) {
    }

    public void shutdown() {
        if (config != null) {
            onRegState(new OnRegStateParam(pjsip_status_code.PJSIP_SC_OK, 0, "Unregistered"));
            config = null;
        }
    }

    public void delete() {
    }
}
