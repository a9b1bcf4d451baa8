/*
 * Parses a company user list in XML, from a string or a file, into a CompanyUserList of RosterUser
 * entries. Each COMPANYUSER element sets the list's last-modified time and mode. It then adds a
 * fully filled user when the mode is ADD, or a key-only user when it is DEL. Both parse methods
 * run the same pull-parser loop: missing text attributes become "" and numeric ones fall back to 0
 * through parseIntSafe. XML and IO errors end parsing quietly and return what was read so far.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.provider.RosterUser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CompanyUserParser implements ResponseParser<CompanyUserList> {

    public CompanyUserParser() {
    }

    /**
     * Turns a numeric attribute into an int, with 0 for every bad case. Null or "" returns 0 early
     * and "12" gives 12. Both "abc" and "99999999999", which is past the int range, hit the catch
     * and also give 0.
     */
    private int parseIntSafe(String value) {
        int num = 0;
        if (TextUtils.isEmpty(value)) {
            return 0;
        }

        try {
            num = Integer.parseInt(value);
        }
        catch (final Exception e) {
            num = 0;
        }
        return num;
    }

    @Override
    public CompanyUserList parse(String response) {
        StringReader reader = null;
        // Created before parsing, so a document with no COMPANYUSER elements, or one that fails
        // early, still returns a non-null list with no users.
        CompanyUserList result = new CompanyUserList();

        try {
            reader = new StringReader(response);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            int eventType;
            boolean documentEnded = false;

            // Loops on next() until END_DOCUMENT; only start tags are examined, and text and end
            // tags fall through the switch.
            while (!documentEnded) {
                eventType = parser.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("COMPANYUSER".equals(parser.getName())) {

                            // Read from every COMPANYUSER element, so when several appear the last
                            // one's value is kept. A missing or empty value gives 0, but a
                            // non-numeric one throws NumberFormatException, which the catches
                            // below do not handle.
                            String value = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");
                            if (TextUtils.isEmpty(value)) {
                                result.setLastModified(0L);
                            }
                            else {
                                result.setLastModified(Long.parseLong(value));
                            }

                            // Mode is also overwritten for each element. ADD and DEL are matched
                            // case-sensitively, and any other value adds no user.
                            result.setMode(parser.getAttributeValue(null, "MODE"));
                            if (result.getMode().equals("ADD")) {
                                // Text fields go through emptyIfNull, so callers get "" instead of
                                // null; KEY alone is stored as read and can be null.
                                RosterUser user = new RosterUser();
                                user.setUserKey(parser.getAttributeValue(null, "KEY"));
                                user.setName(emptyIfNull(parser.getAttributeValue(null, "NAME")));
                                user.setEmail(emptyIfNull(parser.getAttributeValue(null, "EMAIL")));
                                user.setLocalPhone(emptyIfNull(parser.getAttributeValue(null, "LOCALPHONE")));
                                user.setNickName(emptyIfNull(parser.getAttributeValue(null, "NICKNAME")));
                                user.setShortName(emptyIfNull(parser.getAttributeValue(null, "SHORTNAME")));
                                user.setUserOrder(parseIntSafe(parser.getAttributeValue(null, "ORDER")));
                                // The PKEY attribute is stored in the note field.
                                user.setNote(emptyIfNull(parser.getAttributeValue(null, "PKEY")));
                                user.setPosition(emptyIfNull(parser.getAttributeValue(null, "POSITION")));
                                user.setSex(parseIntSafe(parser.getAttributeValue(null, "SEX")));
                                user.setStatus(parseIntSafe(parser.getAttributeValue(null, "STATUS")));
                                // A missing or empty PHOTOTIME becomes 0. Unlike the other fields, a
                                // non-numeric value has no fallback and throws out of parse.
                                String photoTime = parser.getAttributeValue(null, "PHOTOTIME");
                                user.setPhotoTime(TextUtils.isEmpty(photoTime) ? 0L : Long.parseLong(photoTime));
                                user.setSipPhone(emptyIfNull(parser.getAttributeValue(null, "SIP")));
                                result.addUser(user);

                            }
                            else if (result.getMode().equals("DEL")) {
                                RosterUser user = new RosterUser();
                                user.setUserKey(parser.getAttributeValue(null, "KEY"));
                                result.addUser(user);
                            }
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        documentEnded = true;
                        break;
                }
            }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        } finally {
            if (reader != null) reader.close();
        }
        return result;
    }

    @Override
    public CompanyUserList parse(File file) throws IOException {
        FileReader reader = null;
        CompanyUserList result = new CompanyUserList();

        try {
            reader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            int eventType;
            boolean documentEnded = false;

            while (!documentEnded) {
                eventType = parser.next();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("COMPANYUSER".equals(parser.getName())) {

                            String value = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");
                            if (TextUtils.isEmpty(value)) {
                                result.setLastModified(0L);
                            }
                            else {
                                result.setLastModified(Long.parseLong(value));
                            }

                            result.setMode(parser.getAttributeValue(null, "MODE"));
                            // This ADD branch matches the string parser, PHOTOTIME included: an
                            // empty value becomes 0 and a non-numeric one throws out of parse.
                            if (result.getMode().equals("ADD")) {
                                RosterUser user = new RosterUser();
                                user.setUserKey(parser.getAttributeValue(null, "KEY"));
                                user.setName(emptyIfNull(parser.getAttributeValue(null, "NAME")));
                                user.setEmail(emptyIfNull(parser.getAttributeValue(null, "EMAIL")));
                                user.setLocalPhone(emptyIfNull(parser.getAttributeValue(null, "LOCALPHONE")));
                                user.setNickName(emptyIfNull(parser.getAttributeValue(null, "NICKNAME")));
                                user.setShortName(emptyIfNull(parser.getAttributeValue(null, "SHORTNAME")));
                                user.setUserOrder(parseIntSafe(parser.getAttributeValue(null, "ORDER")));
                                user.setNote(emptyIfNull(parser.getAttributeValue(null, "PKEY")));
                                user.setPosition(emptyIfNull(parser.getAttributeValue(null, "POSITION")));
                                user.setSex(parseIntSafe(parser.getAttributeValue(null, "SEX")));
                                user.setStatus(parseIntSafe(parser.getAttributeValue(null, "STATUS")));
                                String photoTime = parser.getAttributeValue(null, "PHOTOTIME");
                                user.setPhotoTime(TextUtils.isEmpty(photoTime) ? 0L : Long.parseLong(photoTime));
                                user.setSipPhone(emptyIfNull(parser.getAttributeValue(null, "SIP")));
                                result.addUser(user);

                            }
                            else if (result.getMode().equals("DEL")) {
                                RosterUser user = new RosterUser();
                                user.setUserKey(parser.getAttributeValue(null, "KEY"));
                                result.addUser(user);
                            }
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        documentEnded = true;
                        break;
                }
            }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        } finally {
            // FileReader.close may throw IOException, which leaves this method through its throws
            // clause.
            if (reader != null) reader.close();
        }
        return result;
    }


    /**
     * Maps null to "" and returns any other value, including "", unchanged.
     */
    private String emptyIfNull(String value) {
        return (value == null) ? "" : value;
    }
}
