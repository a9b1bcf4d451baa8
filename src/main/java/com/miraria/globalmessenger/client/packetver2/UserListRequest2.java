/*
 * Requests the full user directory in the default locale's language and parses the reply into a
 * PagedListPacket of users and groups. The request body names the PUREUSERLIST element with SORT
 * set to JOBTITLE, and takes its language from the default locale when the object is created. The
 * nested parser walks the reply once, turning each DIR start tag into a KeywordGroup and each ITEM
 * start tag into a RosterUser, and collects them in two vectors in document order. The vectors are
 * attached to the packet only when the PUREUSERLIST end tag is seen, so a reply that ends earlier
 * yields a packet without them.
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

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import app.messenger.StringListParser;
import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserListRequest2 extends XmlMessage {
	/**
	 * Read once per instance, so a locale change after construction is not reflected;
	 * Locale.getLanguage gives a lowercase code such as en, producing <USER><PUREUSERLIST
	 * SORT="JOBTITLE" LANGUAGE="en" /></USER>.
	 */
	private String language = Locale.getDefault().getLanguage();

	@Override
	public String toXmlBody() {
		return "<USER><PUREUSERLIST SORT=\"JOBTITLE\" LANGUAGE=\"" + language + "\" /></USER>";
	}

	public static class UserListParser implements ResponseParser<PagedListPacket> {
		/**
		 * Null, empty or non-numeric text gives 0: "7" gives 7 and "x7" gives 0.
		 */
		private int parseIntOrZero(String text) {
			if (TextUtils.isEmpty(text)) {
				return 0;
			}
			try {
				return Integer.parseInt(text);
			} catch (Exception ex) {
				return 0;
			}
		}

		/**
		 * Null or empty text gives 0, but unlike parseIntOrZero a non-numeric value such as "abc"
		 * throws NumberFormatException, which the parse methods do not catch.
		 */
		private long parseLongOrZero(String text) {
			if (TextUtils.isEmpty(text)) {
				return 0;
			}
			return Long.parseLong(text);
		}

		/**
		 * Maps an absent attribute, which getAttributeValue reports as null, to an empty string.
		 */
		private String orEmpty(String v) {
			return v == null ? "" : v;
		}

		@Override
		public PagedListPacket parse(String xml) {
			PagedListPacket packet = new PagedListPacket();
			Vector entries = new Vector();
			Vector groups = new Vector();
			StringReader in = null;
			try {
				in = new StringReader(xml);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean hanguls = false;
				while (!hanguls) {
					int type = parser.next();
					switch (type) {
					case XmlPullParser.START_TAG:
						if ("PUREUSERLIST".equals(parser.getName())) {
							// the list root carries no data
						} else if ("DIR".equals(parser.getName())) {
							// DIR and ITEM tags are matched at any depth and stored flat, so the
							// nesting between groups and users is not kept.
							KeywordGroup group = new KeywordGroup();
							group.setLanguage(orEmpty(parser.getAttributeValue(null, "LANGUAGE")));
							group.setHeader(orEmpty(parser.getAttributeValue(null, "HEADER")));
							// KEY, NAME and SHORTNAME are stored without orEmpty and stay null
							// when absent.
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
							group.setPrimaryKey(orEmpty(parser.getAttributeValue(null, "PKEY")));

							group.setFavourite(false);
							groups.add(group);
						} else if ("ITEM".equals(parser.getName())) {
							RosterUser user = new RosterUser();

							user.setLanguage(orEmpty(parser.getAttributeValue(null, "LANGUAGE")));
							user.setEmail(orEmpty(parser.getAttributeValue(null, "EMAIL")));
							user.setUserKey(parser.getAttributeValue(null, "KEY"));
							user.setLocalPhone(orEmpty(parser.getAttributeValue(null, "PHONE")));
							// LOGINTYPE is handed unchanged, possibly null, to
							// StringListParser.parseSpan.
							user.setLoginType(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
							user.setMobilePhone(orEmpty(parser.getAttributeValue(null, "MOBILEPHONE")));
							user.setAlias(orEmpty(parser.getAttributeValue(null, "NAME")));
							user.setNickName(orEmpty(parser.getAttributeValue(null, "NICKNAME")));
							user.setShortName(orEmpty(parser.getAttributeValue(null, "SHORTNAME")));
							user.setUserOrder(parseIntOrZero(parser.getAttributeValue(null, "ORDER")));
							user.setPhotoTime(parseLongOrZero(parser.getAttributeValue(null, "PHOTOTIME")));
							// An ITEM's PKEY attribute is stored as the user's note, while on DIR
							// the same attribute becomes the primary key.
							user.setNote(orEmpty(parser.getAttributeValue(null, "PKEY")));
							user.setPosition(orEmpty(parser.getAttributeValue(null, "POSITION")));
							user.setSex(parseIntOrZero(parser.getAttributeValue(null, "SEX")));
							user.setStatus(parseIntOrZero(parser.getAttributeValue(null, "STATUS")));
							user.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
							user.setSipPhone(orEmpty(parser.getAttributeValue(null, "SIP")));

							// The three inputs come from attributes passed through orEmpty above,
							// and their toInitialJamos results are joined in alias, short name,
							// full name order.
							user.setChosunText(HangulViewUtils.toInitialJamos(user.getAlias()) + HangulViewUtils.toInitialJamos(user.getShortName()) + HangulViewUtils.toInitialJamos(user.getFullName()));

							user.setFavorite(false);

							entries.add(user);
						}
						break;
					case XmlPullParser.END_TAG:
						// Only here are the collected vectors attached and the loop stopped, so
						// tags after the root's end are ignored; if the document ends first, or a
						// parser or read error is swallowed below, the vectors are never attached.
						if ("PUREUSERLIST".equals(parser.getName())) {
							packet.setEntries(entries);
							packet.setGroups(groups);
							hanguls = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						hanguls = true;
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// keep what was parsed so far
			} catch (IOException e) {
				// keep what was parsed so far
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return packet;
		}

		@Override
		public PagedListPacket parse(File file) throws IOException {
			PagedListPacket packet = new PagedListPacket();
			Vector entries = new Vector();
			Vector groups = new Vector();
			FileReader in = null;
			try {
				in = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean hanguls = false;
				while (!hanguls) {
					int type = parser.next();
					switch (type) {
					case XmlPullParser.START_TAG:
						if ("PUREUSERLIST".equals(parser.getName())) {
							// the list root carries no data
						} else if ("DIR".equals(parser.getName())) {
							KeywordGroup group = new KeywordGroup();
							group.setLanguage(orEmpty(parser.getAttributeValue(null, "LANGUAGE")));
							group.setHeader(orEmpty(parser.getAttributeValue(null, "HEADER")));
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
							group.setPrimaryKey(orEmpty(parser.getAttributeValue(null, "PKEY")));

							group.setFavourite(false);
							groups.add(group);
						} else if ("ITEM".equals(parser.getName())) {
							RosterUser user = new RosterUser();

							user.setLanguage(orEmpty(parser.getAttributeValue(null, "LANGUAGE")));
							user.setEmail(orEmpty(parser.getAttributeValue(null, "EMAIL")));
							user.setUserKey(parser.getAttributeValue(null, "KEY"));
							user.setLocalPhone(orEmpty(parser.getAttributeValue(null, "PHONE")));
							user.setLoginType(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
							user.setMobilePhone(orEmpty(parser.getAttributeValue(null, "MOBILEPHONE")));
							user.setAlias(orEmpty(parser.getAttributeValue(null, "NAME")));
							user.setNickName(orEmpty(parser.getAttributeValue(null, "NICKNAME")));
							user.setShortName(orEmpty(parser.getAttributeValue(null, "SHORTNAME")));
							user.setUserOrder(parseIntOrZero(parser.getAttributeValue(null, "ORDER")));
							user.setPhotoTime(parseLongOrZero(parser.getAttributeValue(null, "PHOTOTIME")));
							user.setNote(orEmpty(parser.getAttributeValue(null, "PKEY")));
							user.setPosition(orEmpty(parser.getAttributeValue(null, "POSITION")));
							user.setSex(parseIntOrZero(parser.getAttributeValue(null, "SEX")));
							user.setStatus(parseIntOrZero(parser.getAttributeValue(null, "STATUS")));
							user.setFullName(orEmpty(parser.getAttributeValue(null, "LONGNAME")));
							user.setSipPhone(orEmpty(parser.getAttributeValue(null, "SIP")));

							user.setChosunText(HangulViewUtils.toInitialJamos(user.getAlias()) + HangulViewUtils.toInitialJamos(user.getShortName()) + HangulViewUtils.toInitialJamos(user.getFullName()));

							user.setFavorite(false);

							entries.add(user);
						}
						break;
					case XmlPullParser.END_TAG:
						if ("PUREUSERLIST".equals(parser.getName())) {
							packet.setEntries(entries);
							packet.setGroups(groups);
							hanguls = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						hanguls = true;
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// malformed file content is reported to the caller
				throw new IOException(e);
			} catch (IOException e) {
				// open and read failures are reported to the caller
				throw e;
			} finally {
				if (in != null) {
					in.close();
				}
			}
			// Reached only when no exception was thrown, including the case where END_DOCUMENT
			// stopped the loop before the root closed.
			return packet;
		}
	}
}
