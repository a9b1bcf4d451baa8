/*
 * Serialises an INGROUPSIP request from the four constructor values, and parses the matching
 * element back with AlarmGroupSipParser. The parser reads only the first INGROUPSIP element and
 * returns whatever it got, even when the XML is broken.
 */
package com.miraria.globalmessenger.client.packetver2;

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
 * ALARM/INGROUPSIP: joins a group SIP call of a room; the counterpart of OutGroupSipMessage.
 * The server tells the room about the member who came in with the same element, read like the
 * OUTGROUPSIP reply into a StringResult (USERKEY to label, ROOMKEY to value, VIDEO to count,
 * GROUPSIPNUMBER to its own field), so one handler serves both.
 */
public class AlarmGroupSipPacket extends XmlMessage {

	private String userKey;
	private String roomKey;
	private String groupSipNumber;
	private boolean video;

	public AlarmGroupSipPacket(String userKey, String roomKey, String groupSipNumber, boolean video) {
		this.userKey = userKey;
		this.roomKey = roomKey;
		this.groupSipNumber = groupSipNumber;
		this.video = video;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		// For userKey u1, roomKey r9, groupSipNumber 700 and video true, this gives an INGROUPSIP
		// element inside ALARM with USERKEY u1, ROOMKEY r9, GROUPSIPNUMBER 700 and VIDEO 1; video
		// false would give VIDEO 0.
		xml.append("<ALARM><INGROUPSIP USERKEY=\"").append(userKey)
				.append("\" ROOMKEY=\"").append(roomKey)
				.append("\" GROUPSIPNUMBER=\"").append(groupSipNumber)
				.append("\" VIDEO=\"").append(video ? 1 : 0)
				.append("\"></INGROUPSIP></ALARM>");
		return xml.toString();
	}

	public static class AlarmGroupSipParser implements ResponseParser<StringResult> {

		@Override
		public StringResult parse(String xml) {
			return read(new StringReader(xml));
		}

		@Override
		public StringResult parse(File file) throws IOException {
			// This overload reads through FileReader, which decodes with the platform's default
			// charset.
			return read(new FileReader(file));
		}

		private StringResult read(Reader reader) {
			StringResult result = new StringResult();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				boolean done = false;
				// Stops at the first INGROUPSIP start tag or at the end of the document; other
				// elements, such as the ALARM wrapper, are skipped.
				while (!done) {
					int event = parser.next();
					if (event == XmlPullParser.START_TAG && "INGROUPSIP".equals(parser.getName())) {
						// Missing attributes come back as null from getAttributeValue and are
						// stored as null.
						result.setLabel(parser.getAttributeValue(null, "USERKEY"));
						result.setValue(parser.getAttributeValue(null, "ROOMKEY"));
						// Only the exact text 1 counts as video; 0, true or a missing attribute
						// all give 0.
						result.setCount("1".equals(parser.getAttributeValue(null, "VIDEO")) ? 1 : 0);
						result.setGroupSipNumber(parser.getAttributeValue(null, "GROUPSIPNUMBER"));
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
				// The reader is closed in every case, including after a parse error, which leaves
				// the result empty or partly filled.
				try {
					reader.close();
				} catch (IOException e) {
					// nothing left to release
				}
			}
			return result;
		}
	}
}
