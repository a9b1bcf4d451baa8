/*
 * Builds the outgoing XML for a user status change and, in the nested parser, reads the same
 * STATUS shape back into a UserStatus. The request carries a numeric state and a user key as
 * attributes of one STATUS element inside USER. The parser walks the document until END_DOCUMENT
 * and copies STATE and USERKEY from STATUS elements. Its two parse methods share this loop and
 * differ only in where the characters come from.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserStatusRequest extends XmlMessage {

    private int state;
    private String userKey;

    public UserStatusRequest(int state, String userKey) {
        this.state = state;
        this.userKey = userKey;
    }

    @Override
    public String toXmlBody() {
        // Values are concatenated as they are; state 2 and key u1 give <USER><STATUS STATE="2"
        // USERKEY="u1"></STATUS></USER>.
        return "<USER><STATUS STATE=\"" + state + "\" USERKEY=\"" + userKey + "\"></STATUS></USER>";
    }

    public static class UserStatusParser implements XmlParser<UserStatus> {

        @Override
        public UserStatus parse(String xml) {
            UserStatus status = new UserStatus();
            StringReader reader = null;
            try {
                reader = new StringReader(xml);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean isBreak = false;
                while (!isBreak) {
                    int eventType = parser.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // Each STATUS element overwrites the previous values, so the last one
                            // in the document wins.
                            if ("STATUS".equals(parser.getName())) {
                                // STATE must hold a decimal integer, since it is read with
                                // Integer.parseInt; a value of 3 sets state 3.
                                status.setState(Integer.parseInt(parser.getAttributeValue(null, "STATE")));
                                status.setUserKey(parser.getAttributeValue(null, "USERKEY"));
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            isBreak = true;
                            break;
                    }
                }
            } catch (final XmlPullParserException e) {
                // malformed input yields whatever was parsed so far
            } catch (final IOException e) {
                // malformed input yields whatever was parsed so far
            } finally {
                if (reader != null) reader.close();
            }
            return status;
        }

        @Override
        public UserStatus parse(File file) throws IOException {
            UserStatus status = new UserStatus();
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean isBreak = false;
                while (!isBreak) {
                    int eventType = parser.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("STATUS".equals(parser.getName())) {
                                status.setState(Integer.parseInt(parser.getAttributeValue(null, "STATE")));
                                status.setUserKey(parser.getAttributeValue(null, "USERKEY"));
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            isBreak = true;
                            break;
                    }
                }
            } catch (final XmlPullParserException e) {
                // malformed or unreadable input yields whatever was parsed so far
            } catch (final IOException e) {
                // malformed or unreadable input yields whatever was parsed so far
            } finally {
                if (reader != null) reader.close();
            }
            return status;
        }
    }

}
