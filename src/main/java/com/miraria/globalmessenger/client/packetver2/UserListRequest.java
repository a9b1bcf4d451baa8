/*
 * Builds the XML body that asks the server for a directory listing and parses the reply into a
 * PagedListPacket. toXmlBody writes one USERLIST element from the domain, user key, paging flag
 * and cursor given to the constructor, plus the device language taken at construction.
 * UserListParser walks the reply with a pull parser. It turns FAV, DIR and DIRFAV elements into
 * KeywordGroup entries, ITEM and ITEMFAV elements into RosterUser entries, and the keys inside a
 * DEPT block into department fields of the packet. The collected groups and users reach the packet
 * only when the USERLIST end tag is seen.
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

import app.messenger.StringListParser;
import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.provider.KeywordGroup;
import com.miraria.globalmessenger.provider.RosterUser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserListRequest extends XmlMessage {
	
	public static class UserListParser implements ResponseParser<PagedListPacket> {
		
		/**
		 * Returns 0 for null, empty or unparsable text, so "12" gives 12 and "x" gives 0. CUR,
		 * TOTAL, ORDER, SEX and STATUS all go through it.
		 */
		private int parseIntSafe(String text) {
			if (TextUtils.isEmpty(text))
				return 0;
			try {
				return Integer.parseInt(text);
			} catch (Exception e) { }
			return 0;
		}
		
		/**
		 * Returns 0 for null or empty text, while any other text goes straight to Long.parseLong.
		 * Unlike parseIntSafe, it does not map unparsable text to 0.
		 */
		private long parseLongSafe(String text) {
			if (TextUtils.isEmpty(text))
				return 0;
			return Long.parseLong(text);
		}
		
		/**
		 * Walks start and end tags until the USERLIST end tag or the end of the document. Between
		 * events it carries the users, groups and tags collected so far, plus a department flag
		 * that is true only between the DEPT start and end tags. XML and I/O errors are swallowed
		 * and the packet is returned as filled so far. If the reply stops before USERLIST closes,
		 * entries and favourites are never set on it.
		 */
		@Override
		public PagedListPacket parse(String xmlMessage) {
			PagedListPacket packet = new PagedListPacket();
			Vector<RosterUser> users = new Vector<RosterUser>();
			Vector<KeywordGroup> groups = new Vector<KeywordGroup>();
			Vector<String> tags = new Vector<String>();
			boolean endDocument = false;
			boolean department = false;
			String url = "";
			String managedDept = "";
			
			StringReader reader = null;
			
			try {
				reader = new StringReader(xmlMessage);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				
				while (!endDocument) {
					int eventType = parser.next();
					switch (eventType) {
					
					case XmlPullParser.START_TAG:
						if ("USERLIST".equals(parser.getName())) {
							// CUR and TOTAL become pageCount and totalCount, each 0 when absent or
							// not numeric.
							packet.setPageCount(parseIntSafe(parser.getAttributeValue(null, "CUR")));
							packet.setTotalCount(parseIntSafe(parser.getAttributeValue(null, "TOTAL")));
						} else if ("FAV".equals(parser.getName())) {
							// FAV elements are always marked favourite at level 1 and carry no
							// HEADER. LONGNAME and PKEY become "" when absent, while KEY, NAME and
							// SHORTNAME may stay null.
							KeywordGroup group = new KeywordGroup();
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setFullName(nullToEmpty(parser.getAttributeValue(null, "LONGNAME")));
							group.setPrimaryKey(nullToEmpty(parser.getAttributeValue(null, "PKEY")));
							group.setLevel(1);
							group.setFavourite(true);
							groups.add(group);
						} else if ("DIR".equals(parser.getName()) || "DIRFAV".equals(parser.getName())) {
							// DIR and DIRFAV share one mapping and differ only in the favourite
							// flag; unlike FAV, no level is set here.
							KeywordGroup group = new KeywordGroup();
							group.setHeader(nullToEmpty(parser.getAttributeValue(null, "HEADER")));
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setFullName(nullToEmpty(parser.getAttributeValue(null, "LONGNAME")));
							group.setPrimaryKey(nullToEmpty(parser.getAttributeValue(null, "PKEY")));
							group.setFavourite("DIRFAV".equals(parser.getName()));
							groups.add(group);
						} else if ("ITEM".equals(parser.getName()) || "ITEMFAV".equals(parser.getName())) {
							// ITEM and ITEMFAV share one mapping in which missing text attributes
							// become "", except KEY, which may stay null, and LOGINTYPE, which
							// goes through StringListParser.parseSpan. PKEY is stored as the
							// user's note.
							RosterUser user = new RosterUser();
							user.setEmail(nullToEmpty(parser.getAttributeValue(null, "EMAIL")));
							user.setUserKey(parser.getAttributeValue(null, "KEY"));
							user.setLocalPhone(nullToEmpty(parser.getAttributeValue(null, "PHONE")));
							user.setLoginType(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
							user.setMobilePhone(nullToEmpty(parser.getAttributeValue(null, "MOBILEPHONE")));
							user.setAlias(nullToEmpty(parser.getAttributeValue(null, "NAME")));
							user.setNickName(nullToEmpty(parser.getAttributeValue(null, "NICKNAME")));
							user.setShortName(nullToEmpty(parser.getAttributeValue(null, "SHORTNAME")));
							user.setUserOrder(parseIntSafe(parser.getAttributeValue(null, "ORDER")));
							user.setPhotoTime(parseLongSafe(parser.getAttributeValue(null, "PHOTOTIME")));
							user.setNote(nullToEmpty(parser.getAttributeValue(null, "PKEY")));
							user.setPosition(nullToEmpty(parser.getAttributeValue(null, "POSITION")));
							user.setSex(parseIntSafe(parser.getAttributeValue(null, "SEX")));
							user.setStatus(parseIntSafe(parser.getAttributeValue(null, "STATUS")));
							user.setFullName(nullToEmpty(parser.getAttributeValue(null, "LONGNAME")));
							user.setSipPhone(nullToEmpty(parser.getAttributeValue(null, "SIP")));
							// The search text joins HangulViewUtils.toInitialJamos of the alias,
							// short name and long name in that order, each read back after being
							// set above.
							String indexBuffer = HangulViewUtils.toInitialJamos(user.getAlias());
							indexBuffer += HangulViewUtils.toInitialJamos(user.getShortName());
							indexBuffer += HangulViewUtils.toInitialJamos(user.getFullName());
							user.setChosunText(indexBuffer);
							user.setFavorite("ITEMFAV".equals(parser.getName()));
							users.add(user);
						} else if ("DEPT".equals(parser.getName())) {
							department = true;
						} else if ("MYDEPT".equals(parser.getName())) {
							// Every MYDEPT key is added to tags, whereas for MANAGEDEPT and
							// BRANCHDEPT a later element replaces an earlier one. BRANCHDEPT's key
							// ends up as the packet url.
							if (department)
								tags.add(parser.getAttributeValue(null, "KEY"));
						} else if ("MANAGEDEPT".equals(parser.getName())) {
							if (department)
								managedDept = parser.getAttributeValue(null, "KEY");
						} else if ("BRANCHDEPT".equals(parser.getName())) {
							if (department)
								url = parser.getAttributeValue(null, "KEY");
						}
						break;
						
					case XmlPullParser.END_TAG:
						// Closing DEPT copies the department values into the packet. tags, url and
						// managedDept are not reset, so a second DEPT block would add to the same
						// tag list and keep any earlier keys it does not replace.
						if ("DEPT".equals(parser.getName())) {
							packet.setUrl(url);
							packet.setTags(tags);
							packet.setManagedDept(managedDept);
							department = false;
						} else if ("USERLIST".equals(parser.getName())) {
							packet.setEntries(users);
							packet.setFavourites(groups);
							endDocument = true;
						}
						break;
						
					case XmlPullParser.END_DOCUMENT:
						endDocument = true;
						break;
						
					}
				}
				
			} catch (XmlPullParserException unexpected) {
			} catch (IOException unexpected2) {
			} finally {
				if (reader != null)
					reader.close();
			}
			
			return packet;
		}
		
		/**
		 * Uses the same mapping as parse(String), read through a FileReader with the platform
		 * default charset. Opening or parse failures are swallowed inside the try, so the declared
		 * IOException can only come from closing the reader.
		 */
		@Override
		public PagedListPacket parse(File xmlFile) throws IOException {
			PagedListPacket packet = new PagedListPacket();
			Vector<RosterUser> users = new Vector<RosterUser>();
			Vector<KeywordGroup> groups = new Vector<KeywordGroup>();
			Vector<String> tags = new Vector<String>();
			boolean endDocument = false;
			boolean department = false;
			String url = "";
			String managedDept = "";
			
			FileReader fileReader = null;
			
			try {
				fileReader = new FileReader(xmlFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileReader);
				
				while (!endDocument) {
					int eventType = parser.next();
					switch (eventType) {
					
					case XmlPullParser.START_TAG:
						if ("USERLIST".equals(parser.getName())) {
							packet.setPageCount(parseIntSafe(parser.getAttributeValue(null, "CUR")));
							packet.setTotalCount(parseIntSafe(parser.getAttributeValue(null, "TOTAL")));
						} else if ("FAV".equals(parser.getName())) {
							KeywordGroup group = new KeywordGroup();
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setFullName(nullToEmpty(parser.getAttributeValue(null, "LONGNAME")));
							group.setPrimaryKey(nullToEmpty(parser.getAttributeValue(null, "PKEY")));
							group.setLevel(1);
							group.setFavourite(true);
							groups.add(group);
						} else if ("DIR".equals(parser.getName()) || "DIRFAV".equals(parser.getName())) {
							KeywordGroup group = new KeywordGroup();
							group.setHeader(nullToEmpty(parser.getAttributeValue(null, "HEADER")));
							group.setKey(parser.getAttributeValue(null, "KEY"));
							group.setAlias(parser.getAttributeValue(null, "NAME"));
							group.setShortName(parser.getAttributeValue(null, "SHORTNAME"));
							group.setFullName(nullToEmpty(parser.getAttributeValue(null, "LONGNAME")));
							group.setPrimaryKey(nullToEmpty(parser.getAttributeValue(null, "PKEY")));
							group.setFavourite("DIRFAV".equals(parser.getName()));
							groups.add(group);
						} else if ("ITEM".equals(parser.getName()) || "ITEMFAV".equals(parser.getName())) {
							RosterUser user = new RosterUser();
							user.setEmail(nullToEmpty(parser.getAttributeValue(null, "EMAIL")));
							user.setUserKey(parser.getAttributeValue(null, "KEY"));
							user.setLocalPhone(nullToEmpty(parser.getAttributeValue(null, "PHONE")));
							user.setLoginType(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
							user.setMobilePhone(nullToEmpty(parser.getAttributeValue(null, "MOBILEPHONE")));
							user.setAlias(nullToEmpty(parser.getAttributeValue(null, "NAME")));
							user.setNickName(nullToEmpty(parser.getAttributeValue(null, "NICKNAME")));
							user.setShortName(nullToEmpty(parser.getAttributeValue(null, "SHORTNAME")));
							user.setUserOrder(parseIntSafe(parser.getAttributeValue(null, "ORDER")));
							user.setPhotoTime(parseLongSafe(parser.getAttributeValue(null, "PHOTOTIME")));
							user.setNote(nullToEmpty(parser.getAttributeValue(null, "PKEY")));
							user.setPosition(nullToEmpty(parser.getAttributeValue(null, "POSITION")));
							user.setSex(parseIntSafe(parser.getAttributeValue(null, "SEX")));
							user.setStatus(parseIntSafe(parser.getAttributeValue(null, "STATUS")));
							user.setFullName(nullToEmpty(parser.getAttributeValue(null, "LONGNAME")));
							user.setSipPhone(nullToEmpty(parser.getAttributeValue(null, "SIP")));
							String indexBuffer = HangulViewUtils.toInitialJamos(user.getAlias());
							indexBuffer += HangulViewUtils.toInitialJamos(user.getShortName());
							indexBuffer += HangulViewUtils.toInitialJamos(user.getFullName());
							user.setChosunText(indexBuffer);
							user.setFavorite("ITEMFAV".equals(parser.getName()));
							users.add(user);
						} else if ("DEPT".equals(parser.getName())) {
							department = true;
						} else if ("MYDEPT".equals(parser.getName())) {
							if (department)
								tags.add(parser.getAttributeValue(null, "KEY"));
						} else if ("MANAGEDEPT".equals(parser.getName())) {
							if (department)
								managedDept = parser.getAttributeValue(null, "KEY");
						} else if ("BRANCHDEPT".equals(parser.getName())) {
							if (department)
								url = parser.getAttributeValue(null, "KEY");
						}
						break;
						
					case XmlPullParser.END_TAG:
						if ("DEPT".equals(parser.getName())) {
							packet.setUrl(url);
							packet.setTags(tags);
							packet.setManagedDept(managedDept);
							department = false;
						} else if ("USERLIST".equals(parser.getName())) {
							packet.setEntries(users);
							packet.setFavourites(groups);
							endDocument = true;
						}
						break;
						
					case XmlPullParser.END_DOCUMENT:
						endDocument = true;
						break;
						
					}
				}
				
			} catch (XmlPullParserException unexpected) {
			} catch (IOException unexpected2) {
			} finally {
				if (fileReader != null)
					fileReader.close();
			}
			
			return packet;
		}
		
		/**
		 * Maps null to "" so optional attributes never leave null text fields; other values,
		 * including "", are returned unchanged.
		 */
		private String nullToEmpty(String val) {
			if (val == null)
				return "";
			return val;
		}
		
	}
	
	private String userKey;
	/**
	 * When true, the request asks for a split, paged listing and may carry a cursor.
	 */
	private boolean splitView;
	private String domain;
	private int cursor;
	/**
	 * Default locale language captured once in the constructor, so a later locale change does not
	 * affect this request.
	 */
	private String language;
	
	public UserListRequest(String domain, String key, boolean splitView) {
		// Starts at cursor 0, which toXmlBody leaves out of the request.
		this(domain, key, splitView, 0);
	}
	
	public UserListRequest(String domain, String key, boolean splitView_, int cursor_) {
		this.domain = domain;
		this.userKey = key;
		this.splitView = splitView_;
		this.language = Locale.getDefault().getLanguage();
		this.cursor = cursor_;
	}

	/**
	 * Attributes are written in a fixed order with values exactly as given. For domain "d", key
	 * "k", splitView true, cursor 2 and language "en", the result is <USER><USERLIST SPLIT="Y"
	 * CUR="2" SORT="JOBTITLE" USERKEY="k" LANGUAGE="en" DOMAIN="d" /></USER>. With splitView
	 * false, both SPLIT and CUR are dropped whatever the cursor.
	 */
	@Override
	public String toXmlBody() {
		StringBuilder xmlBuffer = new StringBuilder("<USER>");
		xmlBuffer.append("<USERLIST ");
		if (splitView) {
			xmlBuffer.append("SPLIT=\"Y\" ");
			if (cursor > 0) {
				xmlBuffer.append("CUR=\"");
				xmlBuffer.append(cursor);
				xmlBuffer.append("\" ");
			}
		}
		xmlBuffer.append("SORT=\"JOBTITLE\" ");
		xmlBuffer.append("USERKEY=\"");
		xmlBuffer.append(userKey);
		xmlBuffer.append("\" ");
		xmlBuffer.append("LANGUAGE=\"");
		xmlBuffer.append(language);
		xmlBuffer.append("\" ");
		xmlBuffer.append("DOMAIN=\"");
		xmlBuffer.append(domain);
		xmlBuffer.append("\" ");
		xmlBuffer.append("/>");
		xmlBuffer.append("</USER>");
		return xmlBuffer.toString();
	}
	
}
