/*
 * Requests the directory user list for a domain and parses the XML reply. The reply becomes a
 * holder with a CUR count, a TOTAL, group headers from DIR/DIRFAV elements and users from
 * ITEM/ITEMFAV elements. Each of the two parse methods streams the document with a pull parser and
 * collects headers and users into local vectors. It attaches the vectors to the holder only when
 * the closing USERLIST tag is seen. Some attributes are parsed strictly and throw on bad input,
 * while others fall back to zero or an empty string.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserListRequest extends XmlMessage {

    private String domain;
    private String userKey;
    /**
     * Taken from the default locale when the request is built, so later locale changes do not
     * affect this request.
     */
    private String language;

    public UserListRequest(String domain, String userKey) {
        this.domain = domain;
        this.userKey = userKey;
        this.language = Locale.getDefault().getLanguage();
    }

    /**
     * Values are inserted without XML escaping. For domain "d", user key "u" and language "en",
     * the body is <USER><USERLIST SORT="JOBTITLE" USERKEY="u" LANGUAGE="en" DOMAIN="d" /></USER>.
     */
    @Override
    public String toXmlBody() {
        StringBuilder builder = new StringBuilder();

        builder.append("<USER><USERLIST SORT=\"JOBTITLE\" USERKEY=\"").append(userKey).append("\" ");
        builder.append("LANGUAGE=\"").append(language).append("\" ").append("DOMAIN=\"").append(domain).append("\" ");
        builder.append("/></USER>");

        return builder.toString();
    }

    public static class UserListParser implements XmlParser<VectorHolder> {

        /**
         * Lenient int parse for optional attributes. Null, empty or non-numeric input gives 0, so
         * "12" gives 12 and "x" gives 0.
         */
        private int parseIntSafe(String value) {
            int result = 0;
            if (TextUtils.isEmpty(value)) {
                return 0;
            }
            try {
                result = Integer.parseInt(value);
            } catch (Exception e) {
                result = 0;
            }
            return result;
        }

        /**
         * Unknown elements are ignored. XML and I/O errors are swallowed, and the holder is
         * returned as far as it was filled.
         */
        @Override
        public VectorHolder parse(String responseBody) {
            VectorHolder vectorHolder = new VectorHolder();

            final Vector<RosterUser> rows = new Vector<RosterUser>();
            final Vector<KeywordGroup> headers = new Vector<KeywordGroup>();
            StringReader sreader = null;
            try {
                sreader = new StringReader(responseBody);

                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(sreader);

                boolean isDone = false;
                while (!isDone) {
                    int eventType = xpp.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("USERLIST".equals(xpp.getName())) {
                                // CUR and TOTAL must be present and numeric. Otherwise parseInt
                                // throws NumberFormatException, which the catch blocks below do
                                // not handle.
                                vectorHolder.setCount(Integer.parseInt(xpp.getAttributeValue(null, "CUR")));
                                vectorHolder.setTotal(Integer.parseInt(xpp.getAttributeValue(null, "TOTAL")));
                            } else if ("DIR".equals(xpp.getName()) || "DIRFAV".equals(xpp.getName())) {
                                KeywordGroup keywordGroup = new KeywordGroup();
                                keywordGroup.setHeader(nullToEmpty(xpp.getAttributeValue(null, "HEADER")));
                                // KEY, NAME and SHORTNAME are stored as given and may be null.
                                // HEADER, LONGNAME and PKEY become "" when absent.
                                keywordGroup.setKey(xpp.getAttributeValue(null, "KEY"));
                                keywordGroup.setAlias(xpp.getAttributeValue(null, "NAME"));
                                keywordGroup.setShortName(xpp.getAttributeValue(null, "SHORTNAME"));
                                keywordGroup.setFullName(nullToEmpty(xpp.getAttributeValue(null, "LONGNAME")));
                                keywordGroup.setPrimaryKey(nullToEmpty(xpp.getAttributeValue(null, "PKEY")));
                                keywordGroup.setFavourite("DIRFAV".equals(xpp.getName()));

                                headers.add(keywordGroup);

                            } else if ("ITEM".equals(xpp.getName()) || "ITEMFAV".equals(xpp.getName())) {
                                RosterUser rosterUser = new RosterUser();
                                rosterUser.setEmail(nullToEmpty(xpp.getAttributeValue(null, "EMAIL")));
                                rosterUser.setUserKey(xpp.getAttributeValue(null, "KEY"));
                                rosterUser.setLocalPhone(nullToEmpty(xpp.getAttributeValue(null, "PHONE")));
                                // LOGINTYPE here and PHOTOTIME below are parsed strictly, so a
                                // missing or bad value throws. ORDER, SEX and STATUS go through
                                // parseIntSafe and default to 0.
                                rosterUser.setLoginType(Integer.parseInt(xpp.getAttributeValue(null, "LOGINTYPE")));
                                rosterUser.setMobilePhone(nullToEmpty(xpp.getAttributeValue(null, "MOBILEPHONE")));
                                rosterUser.setName(nullToEmpty(xpp.getAttributeValue(null, "NAME")));
                                rosterUser.setNickName(nullToEmpty(xpp.getAttributeValue(null, "NICKNAME")));
                                rosterUser.setShortName(nullToEmpty(xpp.getAttributeValue(null, "SHORTNAME")));
                                rosterUser.setUserOrder(parseIntSafe(xpp.getAttributeValue(null, "ORDER")));
                                rosterUser.setPhotoTime(Long.parseLong(xpp.getAttributeValue(null, "PHOTOTIME")));
                                // The note is filled from the PKEY attribute.
                                rosterUser.setNote(nullToEmpty(xpp.getAttributeValue(null, "PKEY")));
                                rosterUser.setPosition(nullToEmpty(xpp.getAttributeValue(null, "POSITION")));
                                rosterUser.setSex(parseIntSafe(xpp.getAttributeValue(null, "SEX")));
                                rosterUser.setStatus(parseIntSafe(xpp.getAttributeValue(null, "STATUS")));
                                rosterUser.setFullName(nullToEmpty(xpp.getAttributeValue(null, "LONGNAME")));
                                rosterUser.setSipPhone(nullToEmpty(xpp.getAttributeValue(null, "SIP")));
                                rosterUser.setFavorite("ITEMFAV".equals(xpp.getName()));

                                rows.add(rosterUser);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("USERLIST".equals(xpp.getName())) {
                                // Rows and headers reach the holder only here. If the document
                                // ends or fails before the closing USERLIST tag, users and groups
                                // parsed so far are not attached.
                                vectorHolder.setRows(rows);
                                vectorHolder.setHeaders(headers);
                                // the list is complete once USERLIST closes
                                isDone = true;
                            }
                            break;
                        // A document with no USERLIST element ends the loop here, and the holder
                        // keeps its defaults.
                        case XmlPullParser.END_DOCUMENT:
                            isDone = true;
                            break;
                    }
                }

            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                if (sreader != null) {
                    sreader.close();
                }
            }

            // After a swallowed parse error, count and total may already be set while rows and
            // headers are not.
            return vectorHolder;
        }

        /**
         * Same parsing as the string variant. A file that cannot be opened is caught as an
         * IOException and gives an unfilled holder. Only a failure while closing the reader
         * propagates.
         */
        @Override
        public VectorHolder parse(File file) throws IOException {
            VectorHolder vectorHolder = new VectorHolder();

            final Vector<RosterUser> rows = new Vector<RosterUser>();
            final Vector<KeywordGroup> headers = new Vector<KeywordGroup>();
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);

                XmlPullParser xpp = Xml.newPullParser();
                xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xpp.setInput(fileReader);

                boolean isDone = false;
                while (!isDone) {
                    int eventType = xpp.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("USERLIST".equals(xpp.getName())) {
                                // As in the string parser, a missing CUR or TOTAL throws an
                                // exception that is not caught.
                                vectorHolder.setCount(Integer.parseInt(xpp.getAttributeValue(null, "CUR")));
                                vectorHolder.setTotal(Integer.parseInt(xpp.getAttributeValue(null, "TOTAL")));
                            } else if ("DIR".equals(xpp.getName()) || "DIRFAV".equals(xpp.getName())) {
                                KeywordGroup keywordGroup = new KeywordGroup();
                                keywordGroup.setHeader(nullToEmpty(xpp.getAttributeValue(null, "HEADER")));
                                keywordGroup.setKey(xpp.getAttributeValue(null, "KEY"));
                                keywordGroup.setAlias(xpp.getAttributeValue(null, "NAME"));
                                keywordGroup.setShortName(xpp.getAttributeValue(null, "SHORTNAME"));
                                keywordGroup.setFullName(nullToEmpty(xpp.getAttributeValue(null, "LONGNAME")));
                                keywordGroup.setPrimaryKey(nullToEmpty(xpp.getAttributeValue(null, "PKEY")));
                                keywordGroup.setFavourite("DIRFAV".equals(xpp.getName()));

                                headers.add(keywordGroup);

                            } else if ("ITEM".equals(xpp.getName()) || "ITEMFAV".equals(xpp.getName())) {
                                RosterUser rosterUser = new RosterUser();
                                rosterUser.setEmail(nullToEmpty(xpp.getAttributeValue(null, "EMAIL")));
                                rosterUser.setUserKey(xpp.getAttributeValue(null, "KEY"));
                                rosterUser.setLocalPhone(nullToEmpty(xpp.getAttributeValue(null, "PHONE")));
                                // LOGINTYPE and PHOTOTIME are strict here too, while ORDER, SEX
                                // and STATUS default to 0.
                                rosterUser.setLoginType(Integer.parseInt(xpp.getAttributeValue(null, "LOGINTYPE")));
                                rosterUser.setMobilePhone(nullToEmpty(xpp.getAttributeValue(null, "MOBILEPHONE")));
                                rosterUser.setName(nullToEmpty(xpp.getAttributeValue(null, "NAME")));
                                rosterUser.setNickName(nullToEmpty(xpp.getAttributeValue(null, "NICKNAME")));
                                rosterUser.setShortName(nullToEmpty(xpp.getAttributeValue(null, "SHORTNAME")));
                                rosterUser.setUserOrder(parseIntSafe(xpp.getAttributeValue(null, "ORDER")));
                                rosterUser.setPhotoTime(Long.parseLong(xpp.getAttributeValue(null, "PHOTOTIME")));
                                rosterUser.setNote(nullToEmpty(xpp.getAttributeValue(null, "PKEY")));
                                rosterUser.setPosition(nullToEmpty(xpp.getAttributeValue(null, "POSITION")));
                                rosterUser.setSex(parseIntSafe(xpp.getAttributeValue(null, "SEX")));
                                rosterUser.setStatus(parseIntSafe(xpp.getAttributeValue(null, "STATUS")));
                                rosterUser.setFullName(nullToEmpty(xpp.getAttributeValue(null, "LONGNAME")));
                                rosterUser.setSipPhone(nullToEmpty(xpp.getAttributeValue(null, "SIP")));
                                rosterUser.setFavorite("ITEMFAV".equals(xpp.getName()));

                                rows.add(rosterUser);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            if ("USERLIST".equals(xpp.getName())) {
                                // Users and groups are attached only when the closing USERLIST tag
                                // is reached.
                                vectorHolder.setRows(rows);
                                vectorHolder.setHeaders(headers);
                                // the list is complete once USERLIST closes
                                isDone = true;
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            isDone = true;
                            break;
                    }
                }

            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                // The reader is null here only when opening the file failed.
                if (fileReader != null) {
                    fileReader.close();
                }
            }

            return vectorHolder;
        }

        /**
         * Turns an absent attribute, which the parser returns as null, into "".
         */
        private String nullToEmpty(String param) {
            return param == null ? "" : param;
        }

    }


}
