/*
 * Builds an ALERTROOM request that sends a room key and an integer ENABLE value inside a USER
 * element, and parses the reply into a FileEntry. Both parse methods run the same pull loop, one
 * over a string and one over a file. Each loop advances events until the first ALERTROOM start
 * tag, copies that tag's RESULT, ENABLE and ROOMKEY attributes, and stops there or at the end of
 * the document. Nothing is shared between calls, and each parse builds and returns a fresh
 * FileEntry.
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

/**
 * ALERTROOM<br>
 * request carrying a room's ENABLE flag
 */
public class AlertRoomPacket extends XmlMessage {

	private String roomKey;
	private int enable;

	public AlertRoomPacket(String roomKey, int enable) {
		this.roomKey = roomKey;
		this.enable = enable;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		// For roomKey "R1" and enable 1 the body is <USER><ALERTROOM ENABLE="1"
		// ROOMKEY="R1"/></USER>; a null roomKey is appended as the text null.
		xml.append("<USER>").append("<ALERTROOM")
				.append(" ENABLE=\"").append(enable).append("\"")
				.append(" ROOMKEY=\"").append(roomKey).append("\"")
				.append("/>")
				.append("</USER>");
		return xml.toString();
	}

	public static class ResponseParser implements app.messenger.ResponseParser<FileEntry> {

		@Override
		public FileEntry parse(String xmlString) {
			FileEntry Response = new FileEntry();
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

						if ("ALERTROOM".equals(tagName)) {
							String result = xpp.getAttributeValue(null, "RESULT");
							// An empty or missing RESULT leaves the status code at FileEntry's
							// starting value. A non-numeric RESULT throws NumberFormatException,
							// which neither catch clause handles, so it leaves parse.
							if(!TextUtils.isEmpty(result)){
								Response.setStatusCode(Integer.parseInt(result));
							}
							String enable = xpp.getAttributeValue(null, "ENABLE");
							if(!TextUtils.isEmpty(enable)){
								// ENABLE is stored through setSize and ROOMKEY through
								// setFileName, so the flag and the key end up in FileEntry's size
								// and file name fields.
								Response.setSize(Integer.parseInt(enable));
							}
							Response.setFileName(xpp.getAttributeValue(null, "ROOMKEY"));
							// Only the first ALERTROOM tag is read, and the elements after it are
							// never examined.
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
			// Malformed XML or a read error is swallowed by the empty catches, and the FileEntry
			// is returned as filled up to that point.
			return Response;
		}

		@Override
		public FileEntry parse(File response) throws IOException {
			FileEntry Response = new FileEntry();
			FileReader sr = null;
			try {
				// The FileReader is opened inside try, so a missing file is caught as an
				// IOException below instead of being thrown; the throws clause covers close() in
				// finally.
				sr = new FileReader(response);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean continueParse = true;

				while(continueParse){
					switch (xpp.next()) {
					case XmlPullParser.START_TAG:
						String tagName = xpp.getName();

						if ("ALERTROOM".equals(tagName)) {
							String result = xpp.getAttributeValue(null, "RESULT");
							if(!TextUtils.isEmpty(result)){
								Response.setStatusCode(Integer.parseInt(result));
							}
							String enable = xpp.getAttributeValue(null, "ENABLE");
							if(!TextUtils.isEmpty(enable)){
								Response.setSize(Integer.parseInt(enable));
							}
							Response.setFileName(xpp.getAttributeValue(null, "ROOMKEY"));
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
