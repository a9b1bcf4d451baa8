/*
 * Builds a ROOMOUT request inside a CHAT element that names a user and a room, and parses the
 * reply into a FileInfo. Both parse methods stop at the first ROOMOUT start tag or at the end of
 * the document. That tag's USERKEY, ROOMKEY and TIME are copied into the FileInfo, whose file key
 * and file size fields then hold the room key and the parsed time.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomOutPacket extends XmlMessage {

	private String userKey, roomKey;

	public RoomOutPacket(String userKey, String roomKey) {
		this.userKey = userKey;
		this.roomKey = roomKey;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		// For userKey "U1" and roomKey "R1" the body is <CHAT><ROOMOUT ROOMKEY="R1"
		// USERKEY="U1"></ROOMOUT></CHAT>, with ROOMKEY first even though the constructor takes
		// userKey first.
		xml.append("<CHAT>")
				.append("<ROOMOUT")
				.append(" ROOMKEY=\"").append(roomKey).append("\"")
				.append(" USERKEY=\"").append(userKey).append("\"")
				.append("></ROOMOUT>").append("</CHAT>");
		return xml.toString();
	}

	public static class ResponseParser implements app.messenger.ResponseParser<FileInfo> {

		@Override
		public FileInfo parse(String xmlString) {
			FileInfo Response = new FileInfo();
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

						if ("ROOMOUT".equals(tagName)) {
							
							Response.setUserKey(xpp.getAttributeValue(null, "USERKEY"));
							Response.setFileKey(xpp.getAttributeValue(null, "ROOMKEY"));
							// TIME goes through TimeUtils.parseTimestamp and the result is stored
							// with setFileSize; a missing TIME is passed to it as null.
							Response.setFileSize(TimeUtils.parseTimestamp(xpp.getAttributeValue(null, "TIME")));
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
			// XML and read errors are swallowed by the empty catches, so callers get a FileInfo
			// with whatever fields were set before the error.
			return Response;
		}

		@Override
		public FileInfo parse(File response) throws IOException {
			FileInfo Response = new FileInfo();
			FileReader sr = null;
			try {
				// Opening the file inside try routes a missing file into the IOException catch;
				// the declared throws comes from close() in finally.
				sr = new FileReader(response);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean continueParse = true;

				while(continueParse){
					switch (xpp.next()) {
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();

						if ("ROOMOUT".equals(tagName)) {
							
							Response.setUserKey(xpp.getAttributeValue(null, "USERKEY"));
							Response.setFileKey(xpp.getAttributeValue(null, "ROOMKEY"));
							Response.setFileSize(TimeUtils.parseTimestamp(xpp.getAttributeValue(null, "TIME")));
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
