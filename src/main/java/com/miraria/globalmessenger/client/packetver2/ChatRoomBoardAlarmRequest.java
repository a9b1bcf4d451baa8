/*
 * Builds an ALARM/CHATROOMBOARDALARM request that announces a board post in a chat room, taking
 * the post details from a BoardInfo and the room from a separate key. The nested
 * ChatRoomBoardAlarmParser reads the same element back from a reply into a ContactEntry, storing
 * each attribute in a ContactEntry field under a different name. Both parse overloads stop at the
 * first matching element and swallow XML and IO errors.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatRoomBoardAlarmRequest extends XmlMessage {
	private BoardInfo board;
	private String roomKey;

	/**
	 * The arguments come in the order room key, then board; the fields are declared the other way
	 * round.
	 */
	public ChatRoomBoardAlarmRequest(String roomKey, BoardInfo board) {
		this.board = board;
		this.roomKey = roomKey;
	}
	
	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();

		xml.append("<ALARM>");
		xml.append("<CHATROOMBOARDALARM ");
		xml.append("USERKEY=\"").append(board.getUserKey()).append("\" ");
		// Only the body content goes through escapeHtml. The user key, kind, time, room key and
		// item key are appended raw, so they must already be valid attribute text.
		xml.append("CONTENT=\"").append(escapeHtml(board.getBodyContent())).append("\" ");
		// An empty or null kind is sent as "0". For example, kind "" gives NOTI="0" and kind "1"
		// gives NOTI="1".
		xml.append("NOTI=\"").append(TextUtils.isEmpty(board.getKind()) ? "0" : board.getKind()).append("\" ");
		xml.append("REGTIME=\"").append(board.getRegTime()).append("\" ");
		xml.append("ROOMKEY=\"").append(roomKey).append("\" ");
		// The start tag closes after BOARDKEY, so any new attribute has to be appended before this
		// line.
		xml.append("BOARDKEY=\"").append(board.getItemKey()).append("\">");
		xml.append("</CHATROOMBOARDALARM>");
		xml.append("</ALARM>");

		return xml.toString();
	}

	/**
	 * Maps USERKEY to the short name, CONTENT to the content, NOTI to the header, REGTIME to the
	 * last-modified time, ROOMKEY to the room key, BOARDKEY to the name and NUMBER to the number.
	 */
	public static class ChatRoomBoardAlarmParser implements ResponseParser<ContactEntry> {

		@Override
		public ContactEntry parse(String xml) {
			ContactEntry entry = new ContactEntry();

			StringReader reader = null;
			try {
				reader = new StringReader(xml);

				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);

				boolean end = false;
				while (!end) {
					switch (xmlPullParser.next()) {
					case XmlPullParser.START_TAG:
						if ("CHATROOMBOARDALARM".equals(xmlPullParser.getName())) {
							entry.setShortName(xmlPullParser.getAttributeValue(null, "USERKEY"));
							entry.setContent(xmlPullParser.getAttributeValue(null, "CONTENT"));
							entry.setHeader(xmlPullParser.getAttributeValue(null, "NOTI"));
							// REGTIME is converted with TimeUtils.parseTimestamp before it is
							// stored.
							entry.setLastModified(TimeUtils.parseTimestamp(xmlPullParser.getAttributeValue(null, "REGTIME")));
							entry.setRoomKey(xmlPullParser.getAttributeValue(null, "ROOMKEY"));
							entry.setName(xmlPullParser.getAttributeValue(null, "BOARDKEY"));
							// toXmlBody never writes NUMBER, so this field is filled only if the
							// reply adds it; otherwise getAttributeValue gives null.
							entry.setNumber(xmlPullParser.getAttributeValue(null, "NUMBER"));
							end = true;
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			return entry;
		}

		/**
		 * Same mapping as the string overload. A missing file is caught as an IOException, and an
		 * empty entry is returned.
		 */
		@Override
		public ContactEntry parse(File file) throws IOException {
			ContactEntry entry = new ContactEntry();

			FileReader reader = null;
			try {
				reader = new FileReader(file);

				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);

				boolean end = false;
				while (!end) {
					switch (xmlPullParser.next()) {
					case XmlPullParser.START_TAG:
						if ("CHATROOMBOARDALARM".equals(xmlPullParser.getName())) {
							entry.setShortName(xmlPullParser.getAttributeValue(null, "USERKEY"));
							entry.setContent(xmlPullParser.getAttributeValue(null, "CONTENT"));
							entry.setHeader(xmlPullParser.getAttributeValue(null, "NOTI"));
							entry.setLastModified(TimeUtils.parseTimestamp(xmlPullParser.getAttributeValue(null, "REGTIME")));
							entry.setRoomKey(xmlPullParser.getAttributeValue(null, "ROOMKEY"));
							entry.setName(xmlPullParser.getAttributeValue(null, "BOARDKEY"));
							entry.setNumber(xmlPullParser.getAttributeValue(null, "NUMBER"));
							end = true;
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			return entry;
		}

	}

}
