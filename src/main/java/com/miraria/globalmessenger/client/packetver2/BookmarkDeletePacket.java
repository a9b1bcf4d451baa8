/*
 * Builds the request that deletes a bookmark and parses the server's reply to it. toXmlBody writes
 * KEY, NUMBER and ROOMKEY into a BOOKMARKDEL element inside USER. BookmarkDeleteParser reads the
 * first BOOKMARKDEL start tag of a string or file reply into a StringIds and then stops. Both
 * parse methods share read, which closes the reader on every path and returns whatever was filled
 * before an XML or I/O error.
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
 * USER/BOOKMARKDEL: removes a bookmark; the counterpart of BookmarkAddPacket, whose reply it
 * mirrors: RESULT, KEY (the bookmark key), NUMBER (the message number) and ROOMKEY go into a
 * StringIds.
 */
public class BookmarkDeletePacket extends XmlMessage {

	private String bookmarkKey;
	private String number;
	private String roomKey;

	public BookmarkDeletePacket(String bookmarkKey, String number, String roomKey) {
		this.bookmarkKey = bookmarkKey;
		this.number = number;
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		// Fields are appended exactly as given, and a null field becomes the text null because
		// StringBuilder appends it that way.
		xml.append("<USER><BOOKMARKDEL KEY=\"").append(bookmarkKey)
				.append("\" NUMBER=\"").append(number)
				.append("\" ROOMKEY=\"").append(roomKey)
				.append("\"></BOOKMARKDEL></USER>");
		return xml.toString();
	}

	public static class BookmarkDeleteParser implements ResponseParser<StringIds> {

		@Override
		public StringIds parse(String xml) {
			return read(new StringReader(xml));
		}

		@Override
		public StringIds parse(File file) throws IOException {
			// A missing file makes FileReader throw here, before read runs, so the IOException
			// reaches the caller.
			return read(new FileReader(file));
		}

		private StringIds read(Reader reader) {
			StringIds result = new StringIds();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				boolean done = false;
				while (!done) {
					int event = parser.next();
					// Only the first BOOKMARKDEL start tag is read. A reply without one ends at
					// END_DOCUMENT and returns a StringIds with nothing set.
					if (event == XmlPullParser.START_TAG && "BOOKMARKDEL".equals(parser.getName())) {
						try {
							// A missing or non-numeric RESULT makes parseInt throw, which gives
							// status 0.
							result.setStatusCode(Integer.parseInt(parser.getAttributeValue(null, "RESULT")));
						} catch (Exception e) {
							result.setStatusCode(0);
						}
						result.setKey(parser.getAttributeValue(null, "KEY"));
						result.setValue(parser.getAttributeValue(null, "NUMBER"));
						result.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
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
					// The reader is closed in every case, including after a parse error.
					reader.close();
				} catch (IOException e) {
					// nothing left to release
				}
			}
			return result;
		}
	}
}
