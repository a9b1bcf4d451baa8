/*
 * Builds the XML request that names a chat room and parses the server's reply into a SessionInfo.
 * toXmlBody writes one ROOMNAME element inside CHAT. The nested parser reads from a string or a
 * file the same way: it pulls events until the first ROOMNAME start tag or the end of the
 * document, copies that element's attributes and stops. Parser and read errors end the loop early,
 * and the method returns whatever was filled in so far.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatRoomNamePacket extends XmlMessage {

	private String roomKey;
	private String roomName;
	private boolean isOpen;

	public ChatRoomNamePacket(String roomKey, boolean isOpen,String roomName) {
	    this.roomKey = roomKey;
	    this.roomName = roomName;
	    this.isOpen = isOpen;
    }
	@Override
	public String toXmlBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<CHAT>");
		sb.append("<ROOMNAME NAME=\"");
		 // Only the room name passes through escapeHtml; the room key is appended as is.
		 sb.append(escapeHtml(this.roomName));
		sb.append("\" ROOMKEY=\"");
		sb.append(roomKey);
		sb.append("\" PRIVATE=\"");
		// The flag is inverted on the wire: an open room is sent as PRIVATE="0", any other as "1".
		sb.append(isOpen ? 0 : 1);
		sb.append("\"/></CHAT>");
		return sb.toString();
	}

	public static class ChatRoomNameParser implements ResponseParser<SessionInfo> {

		/**
		 * Falls back to 1 for null, empty or non-numeric input, so "abc" gives 1 while "0" gives
		 * 0.
		 */
		private int parseIntOrDefault(String value) {
			if (TextUtils.isEmpty(value)) return 1;
			try {
				return Integer.parseInt(value);
			} catch (Exception ex) {
				return 1;
			}
		}

		@Override
		public SessionInfo parse(String soap) {
			SessionInfo sessionInfo = new SessionInfo();
			StringReader sr = null;
			try {
				sr = new StringReader(soap);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(sr);
				for (boolean end = false; !end;) {
					int nextType = parser.next();
					switch (nextType) {
					case XmlPullParser.START_TAG:
						if ("ROOMNAME".equals(parser.getName())) {
							String resultCode = parser.getAttributeValue(null, "RESULT");
							if (!TextUtils.isEmpty(resultCode)) {
								// RESULT has no fallback: a non-numeric value raises
								// NumberFormatException, which neither catch below handles.
								sessionInfo.setStatusCode(Integer.parseInt(resultCode));
							}
							// The PRIVATE value goes into the count field, and is 1 when it is
							// missing.
							sessionInfo.setCount(parseIntOrDefault(parser.getAttributeValue(null, "PRIVATE")));
							sessionInfo.setName(parser.getAttributeValue(null, "ROOMKEY"));
							boolean hasAlias = false;
							try {
								// A missing or non-numeric HAS_SEND_ALIAS makes parseInt throw,
								// leaving hasAlias false; "2" gives true, "0" gives false.
								int i = Integer.parseInt(parser.getAttributeValue(null, "HAS_SEND_ALIAS"));
								if (i > 0) {
									hasAlias = true;
								}
							} catch (Exception ex) {
								hasAlias=false;
							}
							if (hasAlias) {
								sessionInfo.setDisplayName(parser.getAttributeValue(null, "SENDALIAS"));
							} else {
								sessionInfo.setDisplayName(parser.getAttributeValue(null, "NAME"));
							}
							// Stops after the first ROOMNAME, so any later ROOMNAME elements are
							// ignored.
							end = true;
						}
						break;
					// A reply with no ROOMNAME returns a SessionInfo with nothing set.
					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException ex) {
				// unreadable input yields whatever was parsed so far
			} catch (IOException ex) {
				// unreadable input yields whatever was parsed so far
			} finally {
				if (sr != null) sr.close();
			}
			return sessionInfo;
		}

		/**
		 * Same reading as parse(String), but from a file; a file that cannot be opened throws, while a
		 * read failure during parsing only ends it early.
		 */
		@Override
		public SessionInfo parse(File fileInput) throws IOException {
			SessionInfo sessionInfo = new SessionInfo();
			FileReader sr = null;
			try {
				// FileNotFoundException is an IOException, so a file that cannot be opened is
				// caught below and yields an empty SessionInfo.
				sr = new FileReader(fileInput);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(sr);
				for (boolean end = false; !end;) {
					int nextType = parser.next();
					switch (nextType) {
					case XmlPullParser.START_TAG:
						if ("ROOMNAME".equals(parser.getName())) {
							String resultCode = parser.getAttributeValue(null, "RESULT");
							if (!TextUtils.isEmpty(resultCode)) {
								sessionInfo.setStatusCode(Integer.parseInt(resultCode));
							}
							sessionInfo.setCount(parseIntOrDefault(parser.getAttributeValue(null, "PRIVATE")));
							sessionInfo.setName(parser.getAttributeValue(null, "ROOMKEY"));
							boolean hasAlias = false;
							try {
								int i = Integer.parseInt(parser.getAttributeValue(null, "HAS_SEND_ALIAS"));
								if (i > 0) {
									hasAlias = true;
								}
							} catch (Exception ex) {
								hasAlias=false;
							}
							if (hasAlias) {
								sessionInfo.setDisplayName(parser.getAttributeValue(null, "SENDALIAS"));
							} else {
								sessionInfo.setDisplayName(parser.getAttributeValue(null, "NAME"));
							}
							end = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException ex) {
				// unreadable input yields whatever was parsed so far
			} catch (IOException ex) {
				// unreadable input yields whatever was parsed so far
			} finally {
				// FileReader.close can throw IOException, and it is the only source of the
				// declared exception.
				if (sr != null) sr.close();
			}
			return sessionInfo;
		}
	}
}
