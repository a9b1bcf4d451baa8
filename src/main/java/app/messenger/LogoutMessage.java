/*
 * Builds the XML body of a logout message; PUNCH always renders as 0.
 */
package app.messenger;

public class LogoutMessage extends XmlMessage {
    @Override
    public String toXmlBody() {
        return "<USER><LOGOUT PUNCH=\"" + (false ? 1 : 0) + "\" />" + "</USER>";
    }
}
