/*
 * Builds the ALARM request that announces hanging up a SIP call between two users in a room, and
 * parses the matching SIPHANGUP element into a ContactInfo. The parser stops at the first
 * SIPHANGUP start tag or at the end of the document. It copies four attributes without conversion,
 * so missing values cause no exception. XML and I/O errors are caught with no action, returning
 * whatever was set.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SipHangupPacket extends XmlMessage {

	private String fromUserKey;
	private String toUserKey;
	private String sipKey;
	private String roomKey;

	/**
	 * The argument order differs from the output order: the constructor takes from, to, SIP key,
	 * room key, but toXmlBody writes FROM_USERKEY, ROOMKEY, TO_USERKEY, SIPKEY.
	 */
	public SipHangupPacket(String fromUserKey, String toUserKey, String sipKey,
			String roomKey) {
		super();
		this.sipKey = sipKey;
		this.fromUserKey = fromUserKey;
		this.toUserKey = toUserKey;
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		// Values are inserted as given, so from "a", room "r", to "b" and SIP key "s" give
		// <ALARM><SIPHANGUP FROM_USERKEY="a" ROOMKEY="r" TO_USERKEY="b" SIPKEY="s"
		// ></SIPHANGUP></ALARM>. Null fields appear as the text null.
		StringBuilder b = new StringBuilder("<ALARM>");
		b.append("<SIPHANGUP FROM_USERKEY=\"");
		b.append(fromUserKey);
		b.append("\" ROOMKEY=\"");
		b.append(roomKey);
		b.append("\" TO_USERKEY=\"");
		b.append(toUserKey);
		b.append("\" SIPKEY=\"");
		b.append(sipKey);
		b.append("\" ");
		b.append(">");
		b.append("</SIPHANGUP>");
		b.append("</ALARM>");

		return b.toString();
	}

	public static class SipHangupParser implements ResponseParser<ContactInfo> {
		@Override
		public ContactInfo parse(String body) {
			ContactInfo response = new ContactInfo();
			StringReader in = null;

			try {
				in = new StringReader(body);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(in);

				boolean finished = false;
				while (!finished) {
					switch (parser.next()) {
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
					case XmlPullParser.START_TAG:
						if ("SIPHANGUP".equals(parser.getName())) {
							// ContactInfo fields are reused: the sender key goes into email, the
							// receiver key into userKey, the SIP key into phone and the room key
							// into roomKey. Readers must use those getters.
							response.setEmail(parser.getAttributeValue(null,
									"FROM_USERKEY"));
							response.setUserKey(parser.getAttributeValue(null,
									"TO_USERKEY"));
							response.setPhone(parser.getAttributeValue(null,
									"SIPKEY"));
							response.setRoomKey(parser.getAttributeValue(null,
									"ROOMKEY"));
							finished = true;
						}
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (in != null)
					in.close();
			}
			return response;
		}

		@Override
		public ContactInfo parse(File file) throws IOException {
			ContactInfo response = new ContactInfo();
			FileReader in = null;

			try {
				in = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(in);

				boolean finished = false;
				while (!finished) {
					switch (parser.next()) {
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
					case XmlPullParser.START_TAG:
						if ("SIPHANGUP".equals(parser.getName())) {
							response.setEmail(parser.getAttributeValue(null,
									"FROM_USERKEY"));
							response.setUserKey(parser.getAttributeValue(null,
									"TO_USERKEY"));
							response.setPhone(parser.getAttributeValue(null,
									"SIPKEY"));
							response.setRoomKey(parser.getAttributeValue(null,
									"ROOMKEY"));
							finished = true;
						}
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (in != null)
					in.close();
			}
			return response;
		}
	}
}
