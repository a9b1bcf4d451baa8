/*
 * Builds a request for the favourite-user list, tagged with the device language, and parses the
 * reply into a PagedListPacket that holds favourite users and favourite groups. Both parse methods
 * walk the XML once with a pull parser. FAV and DIRFAV elements become KeywordGroup objects,
 * ITEMFAV elements become RosterUser objects, and every one is marked as a favourite. The two
 * lists are handed to the packet only when the closing FAVUSERLIST tag is reached. The String and
 * File overloads differ only in the reader they open and close.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Vector;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;
import app.messenger.StringListParser;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FavoriteUserListPacket extends XmlMessage {
	/**
	 * Read from the default locale when the packet object is created, so a later locale change
	 * does not reach an existing packet. Only the language code, such as "en" or "ko", is sent.
	 */
	private String language = Locale.getDefault().getLanguage();

	@Override
	public String toXmlBody() {
		// Produces one self-closing FAVUSERLIST element inside USER, with the language inserted as
		// is; with "en" the body is <USER><FAVUSERLIST SORT="JOBTITLE" LANGUAGE="en" /></USER>.
		return "<USER><FAVUSERLIST SORT=\"JOBTITLE\" LANGUAGE=\"" + language + "\" /></USER>";
	}

    public static class FavoriteUserListParser implements ResponseParser<PagedListPacket> {

        /**
         * Turns a missing, empty or non-numeric attribute into 0 instead of throwing. For example
         * "12" gives 12, null and "" give 0, and "abc" or "3000000000" (which overflows int) both
         * land in the catch and give 0.
         */
        private int parseIntOrZero(String str) {
            if (TextUtils.isEmpty(str)) {
                return 0;
            }
            try {
                return Integer.parseInt(str);
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * Only null or empty input becomes 0. Any other text goes straight to Long.parseLong, so a
         * value such as "abc" throws NumberFormatException; neither parse method catches it, so it
         * reaches the caller.
         */
        private long parseLongOrZero(String str) {
            if (TextUtils.isEmpty(str)) {
                return 0;
            }
            return Long.parseLong(str);
        }

        @Override
        public PagedListPacket parse(String xmlBody) {
            PagedListPacket packet = new PagedListPacket();
            // The packet is enabled before any parsing, so even a reply that fails to parse comes
            // back enabled.
            packet.setEnabled(true);

            Vector<RosterUser> entries = new Vector<RosterUser>();
            Vector<KeywordGroup> dirs = new Vector<KeywordGroup>();

            StringReader stringReader = null;
            try {
                stringReader = new StringReader(xmlBody);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, element names are compared as the plain strings
                // written in the XML.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stringReader);

                boolean endDocument = false;
                while (!endDocument) {
                    switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        // The root element has no attributes that are read, and the empty branch
                        // simply leaves it ignored.
                        if ("FAVUSERLIST".equals(parser.getName())) {
                        } else if ("FAV".equals(parser.getName())) {
                            // A FAV element becomes a top-level group and is the only kind given
                            // level 1; it has no header. KEY, NAME and SHORTNAME are stored as
                            // given and may be null, while LONGNAME and PKEY default to "".
                            KeywordGroup group = new KeywordGroup();
                            group.setKey(parser.getAttributeValue(null, "KEY"));
                            group.setAlias(parser.getAttributeValue(null, "NAME"));
                            group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
                            group.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
                            group.setPrimaryKey(orEmpty(parser.getAttributeValue(null, "PKEY")));
                            group.setLevel(1);
                            group.setFavourite(true);

                            dirs.add(group);
                        } else if ("DIRFAV".equals(parser.getName())) {
                            // A DIRFAV element differs from FAV in two ways: it carries a HEADER,
                            // which defaults to "", and it leaves the level unset.
                            KeywordGroup group = new KeywordGroup();
                            group.setHeader(orEmpty(parser.getAttributeValue(null, "HEADER")));
                            group.setKey(parser.getAttributeValue(null, "KEY"));
                            group.setAlias(parser.getAttributeValue(null, "NAME"));
                            group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
                            group.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
                            group.setPrimaryKey(orEmpty(parser.getAttributeValue(null, "PKEY")));
                            group.setFavourite(true);

                            dirs.add(group);
                        } else if ("ITEMFAV".equals(parser.getName())) {
                            // Each ITEMFAV element becomes one favourite user. Text attributes
                            // other than KEY default to "" when absent, and numeric ones go
                            // through the zero-defaulting helpers.
                            RosterUser entry = new RosterUser();

                            entry.setEmail(orEmpty(parser.getAttributeValue(null, "EMAIL")));
                            entry.setUserKey(parser.getAttributeValue(null, "KEY"));
                            entry.setLocalPhone(orEmpty(parser.getAttributeValue(null, "PHONE")));
                            // LOGINTYPE is passed raw to StringListParser.parseSpan, so a missing
                            // attribute arrives there as null.
                            entry.setLoginType(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
                            entry.setMobilePhone(orEmpty(parser.getAttributeValue(null, "MOBILEPHONE")));
                            entry.setAlias(orEmpty(parser.getAttributeValue(null, "NAME")));
                            entry.setNickName(orEmpty(parser.getAttributeValue(null, "NICKNAME")));
                            entry.setShortName(orEmpty(parser.getAttributeValue(null, "SHORTNAME")));
                            entry.setUserOrder(parseIntOrZero(parser.getAttributeValue(null, "ORDER")));
                            entry.setPhotoTime(parseLongOrZero(parser.getAttributeValue(null, "PHOTOTIME")));
                            entry.setNote(orEmpty(parser.getAttributeValue(null, "PKEY")));
                            entry.setPosition(orEmpty(parser.getAttributeValue(null, "POSITION")));
                            entry.setSex(parseIntOrZero(parser.getAttributeValue(null, "SEX")));
                            entry.setStatus(parseIntOrZero(parser.getAttributeValue(null, "STATUS")));
                            entry.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
                            entry.setSipPhone(orEmpty(parser.getAttributeValue(null, "SIP")));
                            // The search text joins toInitialJamos of the alias, the short name
                            // and the full name, in that order. All three were set through orEmpty
                            // just above, so none is null.
                            entry.setChosunText(HangulViewUtils.toInitialJamos(entry.getAlias())
                                    + HangulViewUtils.toInitialJamos(entry.getShortName())
                                    + HangulViewUtils.toInitialJamos(entry.getFullName()));
                            entry.setFavorite(true);

                            entries.add(entry);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        // Only the root's closing tag ends parsing normally; closing tags of FAV,
                        // DIRFAV and ITEMFAV fall through and the loop goes on.
                        if ("FAVUSERLIST".equals(parser.getName())) {
                            // This is the only place the lists are attached. If the loop ends any
                            // other way, the returned packet carries neither of them.
                            packet.setEntries(entries);
                            packet.setGroups(dirs);
                            endDocument = true;
                        }
                        break;
                    // Stops on input that ends without a closing FAVUSERLIST, such as a truncated
                    // reply, and the lists are then left unattached.
                    case XmlPullParser.END_DOCUMENT:
                        endDocument = true;
                        break;
                    }
                }
            } catch (XmlPullParserException ex) {
            } catch (IOException ex) {
            } finally {
                // Malformed XML and read errors are caught above and dropped, so the caller gets
                // whatever the packet held when parsing stopped. StringReader.close() declares no
                // checked exception.
                if (stringReader != null) {
                    stringReader.close();
                }
            }

            return packet;
        }

        /**
         * Does the same walk as the String overload over a file's contents. A file that cannot be
         * opened raises FileNotFoundException inside the try, and the IOException catch absorbs
         * it, so the declared IOException can come only from closing the reader.
         */
        @Override
        public PagedListPacket parse(File xmlBody) throws IOException {
            PagedListPacket packet = new PagedListPacket();
            packet.setEnabled(true);

            Vector<RosterUser> entries = new Vector<RosterUser>();
            Vector<KeywordGroup> dirs = new Vector<KeywordGroup>();

            FileReader fileReader = null;
            try {
                // FileReader decodes the file with the platform default charset.
                fileReader = new FileReader(xmlBody);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);

                boolean endDocument = false;
                while (!endDocument) {
                    switch (parser.next()) {
                    case XmlPullParser.START_TAG:
                        if ("FAVUSERLIST".equals(parser.getName())) {
                        } else if ("FAV".equals(parser.getName())) {
                            KeywordGroup group = new KeywordGroup();
                            group.setKey(parser.getAttributeValue(null, "KEY"));
                            group.setAlias(parser.getAttributeValue(null, "NAME"));
                            group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
                            group.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
                            group.setPrimaryKey(orEmpty(parser.getAttributeValue(null, "PKEY")));
                            group.setLevel(1);
                            group.setFavourite(true);

                            dirs.add(group);
                        } else if ("DIRFAV".equals(parser.getName())) {
                            KeywordGroup group = new KeywordGroup();
                            group.setHeader(orEmpty(parser.getAttributeValue(null, "HEADER")));
                            group.setKey(parser.getAttributeValue(null, "KEY"));
                            group.setAlias(parser.getAttributeValue(null, "NAME"));
                            group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
                            group.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
                            group.setPrimaryKey(orEmpty(parser.getAttributeValue(null, "PKEY")));
                            group.setFavourite(true);

                            dirs.add(group);
                        } else if ("ITEMFAV".equals(parser.getName())) {
                            RosterUser entry = new RosterUser();

                            entry.setEmail(orEmpty(parser.getAttributeValue(null, "EMAIL")));
                            entry.setUserKey(parser.getAttributeValue(null, "KEY"));
                            entry.setLocalPhone(orEmpty(parser.getAttributeValue(null, "PHONE")));
                            entry.setLoginType(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
                            entry.setMobilePhone(orEmpty(parser.getAttributeValue(null, "MOBILEPHONE")));
                            entry.setAlias(orEmpty(parser.getAttributeValue(null, "NAME")));
                            entry.setNickName(orEmpty(parser.getAttributeValue(null, "NICKNAME")));
                            entry.setShortName(orEmpty(parser.getAttributeValue(null, "SHORTNAME")));
                            entry.setUserOrder(parseIntOrZero(parser.getAttributeValue(null, "ORDER")));
                            entry.setPhotoTime(parseLongOrZero(parser.getAttributeValue(null, "PHOTOTIME")));
                            entry.setNote(orEmpty(parser.getAttributeValue(null, "PKEY")));
                            entry.setPosition(orEmpty(parser.getAttributeValue(null, "POSITION")));
                            entry.setSex(parseIntOrZero(parser.getAttributeValue(null, "SEX")));
                            entry.setStatus(parseIntOrZero(parser.getAttributeValue(null, "STATUS")));
                            entry.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
                            entry.setSipPhone(orEmpty(parser.getAttributeValue(null, "SIP")));
                            entry.setChosunText(HangulViewUtils.toInitialJamos(entry.getAlias())
                                    + HangulViewUtils.toInitialJamos(entry.getShortName())
                                    + HangulViewUtils.toInitialJamos(entry.getFullName()));
                            entry.setFavorite(true);

                            entries.add(entry);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("FAVUSERLIST".equals(parser.getName())) {
                            packet.setEntries(entries);
                            packet.setGroups(dirs);
                            endDocument = true;
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        endDocument = true;
                        break;
                    }
                }
            } catch (XmlPullParserException ex) {
            } catch (IOException ex) {
            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }

            return packet;
        }

        /**
         * Used for attributes that must never be null in the packet. Null becomes "", and any
         * other value, including "", is returned unchanged.
         */
        private String orEmpty(String str) {
            return str == null ? "" : str;
        }
    }
}
