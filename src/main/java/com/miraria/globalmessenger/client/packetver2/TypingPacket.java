/*
 * Builds the typing notice for a room and parses the notice relayed back. toXmlBody writes
 * ROOMKEY, USERKEY, NICKNAME and STATUS into a TYPING element inside CHAT. TypingParser reads the
 * first TYPING start tag of a string or file into a ProfileResponse and then stops. Both parse
 * methods share read, which closes the reader on every path and keeps what was filled before an
 * XML or I/O error.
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
 * CHAT/TYPING: tells the other members of a room that this user is typing (status 1) or stopped
 * (status 0). The server relays the same element to the room, which TypingParser reads into a
 * ProfileResponse: ROOMKEY to user name, USERKEY to email, NICKNAME to display name and STATUS
 * to count, the slots TypingHandler reads.
 */
public class TypingPacket extends XmlMessage {

	private String roomKey;
	private String userKey;
	private String nickname;
	private int status;

	public TypingPacket(String roomKey, String userKey, String nickname, int status) {
		this.roomKey = roomKey;
		this.userKey = userKey;
		this.nickname = nickname;
		this.status = status;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		xml.append("<CHAT><TYPING ROOMKEY=\"").append(roomKey)
				.append("\" USERKEY=\"").append(userKey)
				.append("\" NICKNAME=\"").append(escapeHtml(nickname == null ? "" : nickname))
				.append("\" STATUS=\"").append(status)
				.append("\"></TYPING></CHAT>");
		return xml.toString();
	}

	public static class TypingParser implements ResponseParser<ProfileResponse> {

		@Override
		public ProfileResponse parse(String xml) {
			return read(new StringReader(xml));
		}

		@Override
		public ProfileResponse parse(File file) throws IOException {
			// A missing file makes FileReader throw here, before read runs.
			return read(new FileReader(file));
		}

		private ProfileResponse read(Reader reader) {
			ProfileResponse response = new ProfileResponse();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				boolean done = false;
				while (!done) {
					int event = parser.next();
					// Only the first TYPING element counts. A reply without one ends at
					// END_DOCUMENT with an empty ProfileResponse.
					if (event == XmlPullParser.START_TAG && "TYPING".equals(parser.getName())) {
						response.setUserName(parser.getAttributeValue(null, "ROOMKEY"));
						response.setEmail(parser.getAttributeValue(null, "USERKEY"));
						response.setDisplayName(parser.getAttributeValue(null, "NICKNAME"));
						try {
							// A missing or non-numeric STATUS gives count 0, the same value as a
							// stopped notice.
							response.setCount(Integer.parseInt(parser.getAttributeValue(null, "STATUS")));
						} catch (Exception e) {
							response.setCount(0);
						}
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
			return response;
		}
	}
}
