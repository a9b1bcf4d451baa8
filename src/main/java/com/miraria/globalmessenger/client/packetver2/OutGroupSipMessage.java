/*
 * Builds the ALARM/OUTGROUPSIP request for a user leaving a room's group SIP call, and reads the
 * reply into a StringResult. The constructor stores the four values, and toXmlBody writes them as
 * attributes with the video flag as 1 or 0. OutGroupSipParser reads a reply from either a string
 * or a file with the same pull loop. It fills the result from the first OUTGROUPSIP element and
 * then stops. Parse errors are swallowed, so a caller always gets a result object back, possibly
 * empty.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class OutGroupSipMessage extends XmlMessage {

	private String userKey;
	private String roomKey;
	private String groupSipNumber;
	private boolean video;

	public OutGroupSipMessage(String userKey, String roomKey, String groupSipNumber, boolean video) {
		this.userKey = userKey;
		this.roomKey = roomKey;
		this.video = video;
		this.groupSipNumber = groupSipNumber;
	}

	@Override
	public String toXmlBody() {
		// No value is escaped, and a null key or number is written as the text "null". For
		// example, video true with user key "u1" gives USERKEY="u1" ... VIDEO="1".
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<ALARM>");
		xmlBuilder.append("<OUTGROUPSIP USERKEY=\"").append(userKey).append("\" ROOMKEY=\"").append(roomKey)
				.append("\" GROUPSIPNUMBER=\"").append(groupSipNumber).append("\" VIDEO=\"").append(video ? 1 : 0)
				.append("\">").append("</OUTGROUPSIP></ALARM>");
		return xmlBuilder.toString();
	}

	public static class OutGroupSipParser implements ResponseParser<StringResult> {

		@Override
		public StringResult parse(String xml) {
			// USERKEY becomes label, ROOMKEY becomes value, VIDEO becomes count and GROUPSIPNUMBER
			// becomes groupSipNumber. Unlike the cloud parser, no end tag ends the loop; only the
			// element itself or the end of input does.
			StringResult result = new StringResult();
			StringReader stringReader = null;
			try {
				stringReader = new StringReader(xml);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(stringReader);
				boolean finish = false;
				while (!finish) {
					int eventType = xpp.next();
					if (eventType == XmlPullParser.START_TAG) {
						if ("OUTGROUPSIP".equals(xpp.getName())) {
							result.setLabel(xpp.getAttributeValue(null, "USERKEY"));
							result.setValue(xpp.getAttributeValue(null, "ROOMKEY"));
							// VIDEO "1" gives count 1. A missing or non-numeric VIDEO gives 0,
							// which reads the same as a voice-only reply.
							result.setCount(parseInt(xpp.getAttributeValue(null, "VIDEO")));
							result.setGroupSipNumber(xpp.getAttributeValue(null, "GROUPSIPNUMBER"));
							// only the first OUTGROUPSIP element is read
							finish = true;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						// When no OUTGROUPSIP element exists, the result comes back with none of
						// its fields set here.
						finish = true;
					}
				}
			} catch (XmlPullParserException e) {
				// malformed input: keep what was parsed so far
			} catch (IOException e) {
				// read failure: keep what was parsed so far
			} finally {
				if (stringReader != null) {
					stringReader.close();
				}
			}
			return result;
		}

		@Override
		public StringResult parse(File file) throws IOException {
			StringResult result = new StringResult();
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(file);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(fileReader);
				boolean finish = false;
				while (!finish) {
					int eventType = xpp.next();
					if (eventType == XmlPullParser.START_TAG) {
						if ("OUTGROUPSIP".equals(xpp.getName())) {
							result.setLabel(xpp.getAttributeValue(null, "USERKEY"));
							result.setValue(xpp.getAttributeValue(null, "ROOMKEY"));
							result.setCount(parseInt(xpp.getAttributeValue(null, "VIDEO")));
							result.setGroupSipNumber(xpp.getAttributeValue(null, "GROUPSIPNUMBER"));
							// only the first OUTGROUPSIP element is read
							finish = true;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						finish = true;
					}
				}
			} catch (XmlPullParserException e) {
				// malformed input: keep what was parsed so far
			} catch (IOException e) {
				// read failure: keep what was parsed so far
			} finally {
				if (fileReader != null) {
					fileReader.close();
				}
			}
			return result;
		}

		/**
		 * Returns 0 for null, empty, non-numeric or out-of-range text. For example, "1" gives 1
		 * and "yes" gives 0.
		 */
		private int parseInt(String value) {
			if (TextUtils.isEmpty(value)) {
				return 0;
			}
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return 0;
			}
		}
	}
}
