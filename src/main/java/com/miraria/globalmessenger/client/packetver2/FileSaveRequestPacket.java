/*
 * Builds a request naming one file by number, timestamp and room key, and parses the MFILESAVE
 * reply into a SessionPacket that carries those values back with a numeric result code. Parsing
 * reads attributes from each MFILESAVE start tag and stops at the closing FILE tag or at the end
 * of input.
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

import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileSaveRequestPacket extends XmlMessage {
	private long timestamp;
	private String number;
	private String roomKey;

	/**
	 * The values are kept as given. toXmlBody writes them into attributes as is, and a null number
	 * or room key appears as the text "null".
	 */
	public FileSaveRequestPacket(long timestamp, String number, String roomKey) {
		this.timestamp = timestamp;
		this.number = number;
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		// With number "7", timestamp 1500 and room key "R1", the body is <FILE><MFILESAVE
		// NUMBER="7" TIMESTAMP="1500" ROOMKEY="R1"></MFILESAVE></FILE>.
		return "<FILE><MFILESAVE NUMBER=\"" + number + "\" TIMESTAMP=\"" + timestamp + "\" ROOMKEY=\"" + roomKey
				+ "\"></MFILESAVE></FILE>";
	}

	public static class FileSaveResponseParser implements ResponseParser<SessionPacket> {
		/**
		 * An empty, missing or non-numeric RESULT becomes status 0, so a reply without RESULT
		 * cannot be told apart from one carrying "0".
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

		@Override
		public SessionPacket parse(String xmlBody) {
			SessionPacket packet = new SessionPacket();

			StringReader stringReader = null;
			try {
				stringReader = new StringReader(xmlBody);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stringReader);

				boolean endDocument = false;
				while (!endDocument) {
					switch (parser.next()) {
					case XmlPullParser.START_TAG:
						// Each MFILESAVE start tag overwrites the same fields, so if there are
						// several, only the last one's values remain. NUMBER, ROOMKEY and
						// TIMESTAMP are passed on without null defaults.
						if ("MFILESAVE".equals(parser.getName())) {
							packet.setValue(parser.getAttributeValue(null, "NUMBER"));
							packet.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
							packet.setSequence(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP")));
							packet.setStatusCode(parseIntOrZero(parser.getAttributeValue(null, "RESULT")));
						}
						break;
					case XmlPullParser.END_TAG:
						if ("FILE".equals(parser.getName())) {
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
				// Parse and read errors are caught silently, so a broken reply yields a packet
				// holding whatever fields were set before the failure.
				if (stringReader != null) {
					stringReader.close();
				}
			}

			return packet;
		}

		/**
		 * Works like the String overload, except that a file that cannot be opened is absorbed by
		 * the IOException catch; only closing the reader can throw.
		 */
		@Override
		public SessionPacket parse(File xmlBody) throws IOException {
			SessionPacket packet = new SessionPacket();

			FileReader fileReader = null;
			try {
				fileReader = new FileReader(xmlBody);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileReader);

				boolean endDocument = false;
				while (!endDocument) {
					switch (parser.next()) {
					case XmlPullParser.START_TAG:
						if ("MFILESAVE".equals(parser.getName())) {
							packet.setValue(parser.getAttributeValue(null, "NUMBER"));
							packet.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
							packet.setSequence(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP")));
							packet.setStatusCode(parseIntOrZero(parser.getAttributeValue(null, "RESULT")));
						}
						break;
					case XmlPullParser.END_TAG:
						if ("FILE".equals(parser.getName())) {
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
	}
}
