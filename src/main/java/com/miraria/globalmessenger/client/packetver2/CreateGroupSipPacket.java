/*
 * Builds the request that opens a group SIP call and parses the element the server sends back.
 * toXmlBody writes USERKEY, ROOMKEY and VIDEO into a CREATEGROUPSIP element inside ALARM.
 * CreateGroupSipParser reads the first CREATEGROUPSIP start tag of a string or file into a
 * CreateGroupSipResult and then stops. Both parse methods share read, which closes the reader on
 * every path and keeps what was filled before an XML or I/O error.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ALARM/CREATEGROUPSIP: asks the server to open a group SIP call for a room. The server answers
 * every member with the same element, carrying the caller, the group number it assigned and the
 * number each member dials; CreateGroupSipParser reads that into a CreateGroupSipResult for
 * SipCallHandler2.
 */
public class CreateGroupSipPacket extends XmlMessage {

	private String roomKey;
	private String userKey;
	private boolean video;

	public CreateGroupSipPacket(String roomKey, String userKey, boolean video) {
		this.roomKey = roomKey;
		this.userKey = userKey;
		this.video = video;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		// VIDEO is written as 1 or 0, which is the form the parser compares against.
		xml.append("<ALARM><CREATEGROUPSIP USERKEY=\"").append(userKey)
				.append("\" ROOMKEY=\"").append(roomKey)
				.append("\" VIDEO=\"").append(video ? 1 : 0)
				.append("\"></CREATEGROUPSIP></ALARM>");
		return xml.toString();
	}

	public static class CreateGroupSipParser implements ResponseParser<CreateGroupSipResult> {

		@Override
		public CreateGroupSipResult parse(String xml) {
			return read(new StringReader(xml));
		}

		@Override
		public CreateGroupSipResult parse(File file) throws IOException {
			// A missing file makes FileReader throw here, before read runs.
			return read(new FileReader(file));
		}

		private CreateGroupSipResult read(Reader reader) {
			CreateGroupSipResult result = new CreateGroupSipResult();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				boolean done = false;
				while (!done) {
					int event = parser.next();
					// Only the first CREATEGROUPSIP element counts. Without one, the loop ends at
					// END_DOCUMENT with an empty result.
					if (event == XmlPullParser.START_TAG && "CREATEGROUPSIP".equals(parser.getName())) {
						String code = parser.getAttributeValue(null, "RESULT");
						// A missing or empty RESULT gives status 1, while a present but
						// non-numeric one gives 0. For example, RESULT "abc" gives 0.
						result.setStatusCode(TextUtils.isEmpty(code) ? 1 : parseInt(code));
						result.setFromUserKey(parser.getAttributeValue(null, "USERKEY"));
						// The ROOMKEY attribute goes into the roomName slot.
						result.setRoomName(parser.getAttributeValue(null, "ROOMKEY"));
						result.setGroupSipNumber(parser.getAttributeValue(null, "GROUPSIPNUMBER"));
						result.setTargetNumber(parser.getAttributeValue(null, "SIPNUMBER"));
						// Only VIDEO equal to 1 means a video call. A missing or other value makes
						// it a voice call.
						result.setVideoCall(parseInt(parser.getAttributeValue(null, "VIDEO")) == 1);
						done = true;
					} else if (event == XmlPullParser.END_DOCUMENT) {
						done = true;
					}
				}
			} catch (XmlPullParserException e) {
				// keep what was read so far
			} catch (IOException e) {
				// keep what was read so far
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to release
				}
			}
			return result;
		}

		/**
		 * Turns null and non-numeric text into 0 instead of throwing, so one bad attribute does
		 * not abort the parse.
		 */
		private static int parseInt(String value) {
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return 0;
			}
		}
	}
}
