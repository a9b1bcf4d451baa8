/*
 * Turns an XML reply into a UserInfo by reading the attributes of the first COMPANYUSER element.
 * There are two near-identical paths, one for a String and one for a File. Each path pulls parser
 * events until it meets that element or the document ends. It sets the timestamp and name from
 * LASTMODIFIED_USERLIST and MODE, and when getMode() is ADD or DEL it attaches a RosterUser as
 * owner. The private helpers turn absent text attributes into "" and absent numbers into 0. XML
 * and I/O errors end the walk quietly, and the partly filled UserInfo is still returned.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;

import com.miraria.globalmessenger.provider.RosterUser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Has no fields, so one instance can serve any number of calls; each call builds its own reader
 * and pull parser.
 */
public class CompanyUserXmlParser implements ResponseParser<UserInfo> {
    @Override
    public UserInfo parse(String data) {
        // Created before the try so the caller gets an object even when parsing fails; with no
        // COMPANYUSER element nothing is set on it.
        UserInfo userInfo = new UserInfo();

        StringReader stringReader = null;
        try {
            stringReader = new StringReader(data);
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, a prefixed tag such as x:COMPANYUSER keeps its prefix
            // in getName() and does not match.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(stringReader);

            // Ends at the first COMPANYUSER start tag or at END_DOCUMENT; text, end tags and other
            // start tags pass through the switch untouched.
            for (boolean done = false; !done; ) {
                int eventType = parser.next();
                String name;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if ("COMPANYUSER".equals(name)) {
                            String attr = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");

                            // A missing or empty attribute gives timestamp 0; any other value must
                            // be a decimal long such as "12345", or Long.parseLong throws
                            // NumberFormatException, which the XML and I/O catch clauses below do
                            // not take.
                            if (TextUtils.isEmpty(attr))
                                userInfo.setTimestamp(0);
                            else
                                userInfo.setTimestamp(Long.parseLong(attr));

                            // MODE is stored through setName while the branch below reads
                            // getMode(); ADD and DEL are matched case-sensitively, and for any
                            // other mode setOwner is not called.
                            attr = parser.getAttributeValue(null, "MODE");
                            userInfo.setName(attr);

                            if (userInfo.getMode().equals("ADD")) {
                                // For ADD, text fields fall back to "" through nullToEmpty, ORDER,
                                // SEX and STATUS to 0 through parseIntOrZero, and PHOTOTIME to 0
                                // through parseLongOrZero; KEY is stored as read and is null when
                                // absent.
                                RosterUser friendUser = new RosterUser();
                                attr = parser.getAttributeValue(null, "KEY");
                                friendUser.setUserKey(attr);

                                attr = parser.getAttributeValue(null, "NAME");
                                friendUser.setAlias(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "EMAIL");
                                friendUser.setEmail(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "LOCALPHONE");
                                friendUser.setLocalPhone(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "NICKNAME");
                                friendUser.setNickName(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "SHORTNAME");
                                friendUser.setShortName(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "ORDER");
                                friendUser.setUserOrder(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "PKEY");
                                friendUser.setNote(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "POSITION");
                                friendUser.setPosition(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "SEX");
                                friendUser.setSex(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "STATUS");
                                friendUser.setStatus(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "PHOTOTIME");
                                friendUser.setPhotoTime(parseLongOrZero(attr));

                                attr = parser.getAttributeValue(null, "SIP");
                                friendUser.setSipPhone(nullToEmpty(attr));

                                userInfo.setOwner(friendUser);
                            } else if (userInfo.getMode().equals("DEL")) {
                                // For DEL only KEY is read; every other RosterUser field keeps the
                                // value the RosterUser constructor gives it.
                                RosterUser friendUser = new RosterUser();
                                attr = parser.getAttributeValue(null, "KEY");
                                friendUser.setUserKey(attr);

                                userInfo.setOwner(friendUser);
                            }

                            // Only the first COMPANYUSER element is read
                            done = true;
                        }
                        break;
                    // Reached only when no COMPANYUSER element was found, so the returned UserInfo
                    // has none of its fields set here.
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }
            }

        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            // Closing in finally releases the reader on every path, including after a swallowed
            // parse error.
            if (stringReader != null) stringReader.close();
        }

        // After a caught XmlPullParserException or IOException this still returns, so a malformed
        // reply keeps only the fields set before the error.
        return userInfo;
    }

    /**
     * getAttributeValue returns null for an absent attribute; that becomes "", while any other
     * string, including "", passes through unchanged.
     */
    private String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    @Override
    public UserInfo parse(File file) throws IOException {
        UserInfo userInfo = new UserInfo();

        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(fileReader);

            for (boolean done = false; !done; ) {
                int eventType = parser.next();
                String name;

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();

                        if ("COMPANYUSER".equals(name)) {
                            String attr = parser.getAttributeValue(null, "LASTMODIFIED_USERLIST");

                            if (TextUtils.isEmpty(attr))
                                userInfo.setTimestamp(0);
                            else
                                userInfo.setTimestamp(Long.parseLong(attr));

                            attr = parser.getAttributeValue(null, "MODE");
                            userInfo.setName(attr);

                            if (userInfo.getMode().equals("ADD")) {
                                RosterUser friendUser = new RosterUser();
                                attr = parser.getAttributeValue(null, "KEY");
                                friendUser.setUserKey(attr);

                                attr = parser.getAttributeValue(null, "NAME");
                                friendUser.setAlias(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "EMAIL");
                                friendUser.setEmail(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "LOCALPHONE");
                                friendUser.setLocalPhone(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "NICKNAME");
                                friendUser.setNickName(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "SHORTNAME");
                                friendUser.setShortName(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "ORDER");
                                friendUser.setUserOrder(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "PKEY");
                                friendUser.setNote(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "POSITION");
                                friendUser.setPosition(nullToEmpty(attr));

                                attr = parser.getAttributeValue(null, "SEX");
                                friendUser.setSex(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "STATUS");
                                friendUser.setStatus(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "PHOTOTIME");
                                friendUser.setPhotoTime(parseLongOrZero(attr));

                                attr = parser.getAttributeValue(null, "SIP");
                                friendUser.setSipPhone(nullToEmpty(attr));

                                userInfo.setOwner(friendUser);
                            } else if (userInfo.getMode().equals("DEL")) {
                                RosterUser friendUser = new RosterUser();
                                attr = parser.getAttributeValue(null, "KEY");
                                friendUser.setUserKey(attr);

                                userInfo.setOwner(friendUser);
                            }

                            // Only the first COMPANYUSER element is read
                            done = true;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        done = true;
                        break;
                }
            }

        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            if (fileReader != null) fileReader.close();
        }

        return userInfo;
    }

    /**
     * Null, empty or non-integer text gives 0, e.g. "7" gives 7 and "x" gives 0; the catch also
     * turns an out-of-range value such as "3000000000" into 0.
     */
    private int parseIntOrZero(String value) {
        if (TextUtils.isEmpty(value)) return 0;
        try {
            return Integer.parseInt(value);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Null or empty gives 0, but unlike parseIntOrZero there is no catch: "abc" throws
     * NumberFormatException to the caller.
     */
    private long parseLongOrZero(String value) {
        if (TextUtils.isEmpty(value)) return 0;
        return Long.parseLong(value);
    }
}
