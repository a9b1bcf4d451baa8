// Stand-in for pjsip pjsua2 (org.pjsip.pjsua2): not the real native library; only the members the app calls.
package org.pjsip.pjsua2;

public class AuthCredInfo {
    private final String username;
    private final String data;

    /**
     * scheme, realm and dataType are dropped; pjsua2's AuthCredInfo keeps them and has getters for
     * them.
     */
    public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
        this.username = username;
        this.data = data;
    }

    public String getUsername() {
        return username;
    }

    public String getData() {
        return data;
    }
}
