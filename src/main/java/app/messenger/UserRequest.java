/*
 * Serialises one user lookup as XML, escaping the key into an attribute.
 */
package app.messenger;

/**
 * Asks the server (older protocol) for the details of one user, by user key.
 */
public class UserRequest extends XmlMessage {
    private final String userKey;

    public UserRequest(String userKey) {
        this.userKey = userKey;
    }

    @Override
    public String toXmlBody() {
        // A null key becomes the literal text null through String.valueOf.
        return "<USER><USERINFO USERKEY=\"" + escapeHtml(String.valueOf(userKey)) + "\"></USERINFO></USER>";
    }
}
