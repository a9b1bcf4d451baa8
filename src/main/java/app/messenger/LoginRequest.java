/*
 * Builds the XML body of a login request and parses the login response. The constructor stores the
 * credentials and device details, and toXmlBody writes them as attributes of a single MLOGIN
 * element wrapped in USER. LoginParser reads a response from a string or a file with a pull
 * parser. It stops at the first MLOGIN or MACLOGIN start tag and copies that tag's attributes into
 * a ContactList. The RESULT attribute decides whether any field beyond the status code is filled.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LoginRequest extends XmlMessage {
    private String deviceId;
    private String domain;
    private long lastModified;
    private String password;
    private String pushToken;
    private String userId;

    /**
     * Turns a login response into a ContactList; the two parse methods run the same steps and must
     * be changed together.
     */
    public static class LoginParser implements XmlParser<ContactList> {
        /**
         * Null or empty text gives 0; any other non-numeric text throws NumberFormatException,
         * which the callers do not catch. For example, "" gives 0 and "3" gives 3.
         */
        private int parseIntOrZero(String str) {
            return TextUtils.isEmpty(str) ? 0 : Integer.parseInt(str);
        }

        @Override
        public ContactList parse(String string) {
            // Stays null unless a matching start tag is reached, so a response without MLOGIN or
            // MACLOGIN returns null.
            ContactList contactList = null;
            StringReader streamReader = null;
            try {
                boolean completed = false;
                streamReader = new StringReader(string);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, getName returns the tag name exactly as written,
                // so a prefixed name such as x:MLOGIN would not match the checks below.
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(streamReader);
                // Reads up to the first login element or the end of the document
                while (!completed) {
                    // XmlPullParser event 1 is END_DOCUMENT and 2 is START_TAG; every other event,
                    // such as text or end tags, falls through and the loop reads on.
                    switch (parser.next()) {
                        case 1:
                            completed = true;
                            break;
                        case 2:
                            // Only the first matching tag is used, and any other start tags before
                            // it are skipped.
                            if ("MLOGIN".equals(parser.getName()) || "MACLOGIN".equals(parser.getName())) {
                                contactList = new ContactList();
                                String code = parser.getAttributeValue(null, "RESULT");
                                int scode = parseIntOrZero(code);
                                contactList.setStatusCode(scode);
                                // A RESULT of zero, a negative value, or a missing RESULT sets
                                // only the status code and leaves every other field unset. For
                                // example, RESULT="0" gives a status of 0 and nothing more.
                                if (scode > 0) {
                                    contactList.setKey(parser.getAttributeValue(null, "USERKEY"));
                                    contactList.setTitle(parser.getAttributeValue(null, "NICKNAME"));
                                    contactList.setUsername(parser.getAttributeValue(null, "USERNAME"));
                                    String scontacts = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");
                                    // A missing or empty LASTMODIFIED_USERLIST stores 0.
                                    if (TextUtils.isEmpty(scontacts)) {
                                        contactList.setTotalBytes(0);
                                    } else {
                                        // Parsed as long; non-numeric text throws
                                        // NumberFormatException, which is not caught here.
                                        contactList.setTotalBytes(Long.parseLong(scontacts));
                                    }
                                    String scount = parser.getAttributeValue(null, "SAVEMSGONSERVER");
                                    // A missing or empty SAVEMSGONSERVER gives a count of 0.
                                    if (TextUtils.isEmpty(scount)) {
                                        contactList.setCount(0);
                                    } else {
                                        // Non-numeric text throws NumberFormatException here,
                                        // which propagates out of parse after the reader is
                                        // closed.
                                        contactList.setCount(Integer.parseInt(scount));
                                    }
                                    contactList.setSip(parser.getAttributeValue(null, "MYSIP"));
                                    contactList.setAuthor(parser.getAttributeValue(null, "MYSIPPASS"));
                                    String autoLoginKey = parser.getAttributeValue(null, "AUTOLOGINKEY");
                                    // When AUTOLOGINKEY is absent or empty, the literal
                                    // "webAutoLogin" is stored in its place.
                                    if (TextUtils.isEmpty(autoLoginKey)) {
                                        contactList.setUrl("webAutoLogin");
                                    } else {
                                        contactList.setUrl(autoLoginKey);
                                    }
                                    contactList.setItems(StringListParser.parseRulesStrict(parser.getAttributeValue(null, "STATUS")));
                                }
                                // Ends the loop after the first matching tag, even when the status
                                // code was not positive.
                                completed = true;
                            }
                            break;
                    }
                }
            } catch (XmlPullParserException e) {
                // malformed input yields what was parsed so far
            } catch (IOException e) {
                // unreadable input yields what was parsed so far
            } finally {
                // The reader is null only if the StringReader constructor failed, and this check
                // guards that case.
                if (streamReader != null) {
                    streamReader.close();
                }
            }
            return contactList;
        }

        /**
         * The throws clause exists because closing the FileReader in the finally block can throw
         * IOException.
         */
        @Override
        public ContactList parse(File sourceFile) throws IOException {
            ContactList contactList = null;
            FileReader fileReader = null;
            try {
                boolean completed = false;
                // A missing file throws FileNotFoundException, an IOException, so it is caught
                // below and null is returned.
                fileReader = new FileReader(sourceFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
                parser.setInput(fileReader);
                // Reads up to the first login element or the end of the document
                while (!completed) {
                    switch (parser.next()) {
                        case 1:
                            completed = true;
                            break;
                        case 2:
                            if ("MLOGIN".equals(parser.getName()) || "MACLOGIN".equals(parser.getName())) {
                                contactList = new ContactList();
                                String code = parser.getAttributeValue(null, "RESULT");
                                int scode = parseIntOrZero(code);
                                contactList.setStatusCode(scode);
                                if (scode > 0) {
                                    contactList.setKey(parser.getAttributeValue(null, "USERKEY"));
                                    contactList.setTitle(parser.getAttributeValue(null, "NICKNAME"));
                                    contactList.setUsername(parser.getAttributeValue(null, "USERNAME"));
                                    String scontacts = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");
                                    if (TextUtils.isEmpty(scontacts)) {
                                        contactList.setTotalBytes(0);
                                    } else {
                                        // Parsed as long, as in parse: non-numeric
                                        // text throws.
                                        contactList.setTotalBytes(Long.parseLong(scontacts));
                                    }
                                    String scount = parser.getAttributeValue(null, "SAVEMSGONSERVER");
                                    if (TextUtils.isEmpty(scount)) {
                                        contactList.setCount(0);
                                    } else {
                                        contactList.setCount(Integer.parseInt(scount));
                                    }
                                    contactList.setSip(parser.getAttributeValue(null, "MYSIP"));
                                    contactList.setAuthor(parser.getAttributeValue(null, "MYSIPPASS"));
                                    String autoLoginKey = parser.getAttributeValue(null, "AUTOLOGINKEY");
                                    if (TextUtils.isEmpty(autoLoginKey)) {
                                        contactList.setUrl("webAutoLogin");
                                    } else {
                                        contactList.setUrl(autoLoginKey);
                                    }
                                    contactList.setItems(StringListParser.parseRulesStrict(parser.getAttributeValue(null, "STATUS")));
                                }
                                completed = true;
                            }
                            break;
                    }
                }
            } catch (XmlPullParserException e) {
                // malformed input yields what was parsed so far
            } catch (IOException e) {
                // a missing or unreadable file yields what was parsed so far
            } finally {
                if (fileReader != null) {
                    // An IOException thrown by close is not caught and leaves this method.
                    fileReader.close();
                }
            }
            return contactList;
        }
    }

    /**
     * The arguments are stored unchanged and only read when toXmlBody builds the request.
     */
    public LoginRequest(String userId, String password, String domain, String pushToken, String deviceId, long lastModified) {
        this.userId = userId;
        this.password = password;
        this.domain = domain;
        this.pushToken = pushToken;
        this.deviceId = deviceId;
        this.lastModified = lastModified;
    }

    /**
     * Produces a self-closing MLOGIN inside USER, such as <USER><MLOGIN ID="..." PASSWORD="..."
     * ... PUSHTOKEN="..." /></USER>.
     */
    @Override
    public String toXmlBody() {
        StringBuilder b = new StringBuilder();
        b.append("<USER>");
        // ID and PASSWORD pass through escapeHtml before they are placed inside double quotes.
        b.append("<MLOGIN ID=\"").append(escapeHtml(this.userId)).append("\"");
        b.append(" PASSWORD=\"").append(escapeHtml(this.password)).append("\"");
        // A null domain, deviceId or pushToken is appended as the text null.
        b.append(" DOMAIN=\"").append(this.domain).append("\"");
        b.append(" DEVICEID=\"").append(this.deviceId).append("\"");
        b.append(" MOBILETYPE=\"ANDROID\"");
        // Written in decimal, so a lastModified of 0 gives LASTMODIFIED_USERLIST="0". The parser
        // reads the response attribute of the same name into totalBytes.
        b.append(" LASTMODIFIED_USERLIST=\"").append(this.lastModified).append("\"");
        b.append(" PUSHTOKEN=\"").append(this.pushToken).append("\" />");
        b.append("</USER>");
        return b.toString();
    }
}
