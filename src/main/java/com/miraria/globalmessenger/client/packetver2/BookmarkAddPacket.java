/*
 * Builds a BOOKMARKADD request inside a USER element, carrying a room key, a long time value, a
 * client key and a number, and parses the server's reply into a StringIds. Both parse methods
 * share one pull loop, one over a string and one over a file. The first BOOKMARKADD start tag has
 * its RESULT turned into a status code through parseIntOrZero. Its CLIENTKEY, KEY, NUMBER and
 * ROOMKEY are handed to StringIds, and then parsing stops. A closing BOOKMARKADD tag or the end of
 * the document also ends the loop.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookmarkAddPacket extends XmlMessage {

	private String roomKey;
	private long time;
	private String number;
	private String clientKey;

	/**
	 * The arguments come in the order roomKey, time, clientKey, number, which is not the field
	 * order. Swapping the two trailing strings would send each under the other's attribute.
	 */
	public BookmarkAddPacket(String roomKey, long time, String clientKey, String number) {
		this.roomKey = roomKey;
		this.time = time;
		this.number = number;
		this.clientKey = clientKey;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		// With roomKey "R1", time 1500, clientKey "C1" and number "7", the body is
		// <USER><BOOKMARKADD ROOMKEY="R1" TIME="1500" CLIENTKEY="C1"
		// NUMBER="7"></BOOKMARKADD></USER>.
		xml.append("<USER>").append("<BOOKMARKADD")
				.append(" ROOMKEY=\"").append(roomKey).append("\"")
				.append(" TIME=\"").append(time).append("\"")
				.append(" CLIENTKEY=\"").append(clientKey).append("\"")
				.append(" NUMBER=\"").append(number).append("\"")
				.append("></BOOKMARKADD>")
				.append("</USER>");
		return xml.toString();
	}

	public static class ResponseParser implements app.messenger.ResponseParser<StringIds> {
		/**
		 * Returns 0 for null, empty or unparsable text, so "12" gives 12 while "" and "x" both
		 * give 0. This keeps a bad RESULT from leaving parse as a NumberFormatException.
		 */
		private int parseIntOrZero(String strValue) {
			if (TextUtils.isEmpty(strValue)) {
				return 0;
			} else {
                try {return Integer.parseInt(strValue);} catch(Exception e) {return 0;}
			}
		}
		@Override
		public StringIds parse(String xmlString) {
			StringIds Response = new StringIds();
			StringReader sr = null;
			try {
				sr = new StringReader(xmlString);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean continueParse = true;

				while(continueParse){
					switch (xpp.next()) {
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();

						if ("BOOKMARKADD".equals(tagName)) {
							Response.setStatusCode(parseIntOrZero(xpp.getAttributeValue(null, "RESULT")));
							// The reply's CLIENTKEY goes to ignore, and KEY, NUMBER and ROOMKEY go
							// to their StringIds setters; an absent attribute is passed on as
							// null.
							Response.ignore(xpp.getAttributeValue(null, "CLIENTKEY"));
							Response.setKey(xpp.getAttributeValue(null, "KEY"));
							Response.setValue(xpp.getAttributeValue(null, "NUMBER"));
							Response.setRoomKey(xpp.getAttributeValue(null, "ROOMKEY"));
							continueParse = false;
						}
						break;
					case XmlPullParser.END_TAG:
						if ("BOOKMARKADD".equals(xpp.getName())) {
							continueParse = false;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						continueParse = false;
						break;

					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (sr != null) {
					sr.close();
				}
			}
			// Parse and read errors fall through the empty catches, leaving a StringIds with
			// whatever was set before the failure.
			return Response;
		}

		@Override
		public StringIds parse(File response) throws IOException {
			StringIds Response = new StringIds();
			FileReader sr = null;
			try {
				sr = new FileReader(response);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean continueParse = true;

				while(continueParse){
					switch (xpp.next()) {
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();

						if ("BOOKMARKADD".equals(tagName)) {
							Response.setStatusCode(parseIntOrZero(xpp.getAttributeValue(null, "RESULT")));
							Response.ignore(xpp.getAttributeValue(null, "CLIENTKEY"));
							Response.setKey(xpp.getAttributeValue(null, "KEY"));
							Response.setValue(xpp.getAttributeValue(null, "NUMBER"));
							Response.setRoomKey(xpp.getAttributeValue(null, "ROOMKEY"));
							continueParse = false;
						}
						break;
					case XmlPullParser.END_TAG:
						if ("BOOKMARKADD".equals(xpp.getName())) {
							continueParse = false;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						continueParse = false;
						break;

					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (sr != null) {
					sr.close();
				}
			}
			return Response;
		}
	}
}
