/*
 * Builds the request that marks every message in a room as read for one user, and parses the
 * server's ALLREAD reply into a ResultInfo. toXmlBody wraps a single ALLREAD element in CHAT. The
 * nested parser looks for the first ALLREAD start tag, copies its attributes and stops. Parse and
 * I/O errors are caught with no action, so the result stays as filled so far.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MarkReadPacket extends XmlMessage {
	private String roomKey;
	private String userKey;

	public MarkReadPacket(String roomKey, String userKey) {
		this.roomKey = roomKey;
		this.userKey = userKey;
	}

	@Override
	public String toXmlBody() {
		// Keys are written as given, so roomKey "r1" and userKey "u1" give <CHAT><ALLREAD
		// ROOMKEY="r1" USERKEY="u1"/></CHAT>. A null key is written as the text null by
		// StringBuilder.
		StringBuilder b = new StringBuilder("<CHAT>");
		b.append("<ALLREAD ROOMKEY=\"");
		b.append(roomKey);
		b.append("\" USERKEY=\"");
		b.append(userKey);
		b.append("\"/>");
		b.append("</CHAT>");
		return b.toString();
	}

	public static class MarkReadParser implements ResponseParser<ResultInfo> {
		@Override
		public ResultInfo parse(String body) {
			ResultInfo resultInfo = new ResultInfo();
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
						if ("ALLREAD".equals(parser.getName())) {
							String ret = parser
									.getAttributeValue(null, "RESULT");
							// RESULT is optional. When it is absent or empty, the status code
							// keeps ResultInfo's default, while a non-numeric value throws
							// NumberFormatException out of parse.
							if (!TextUtils.isEmpty(ret)) {
								resultInfo
										.setStatusCode(Integer.parseInt(ret));
							}
							// Generic ResultInfo fields are reused: ROOMKEY goes into message,
							// USERKEY into description, and TIMESTAMP, kept as a string, into
							// timestamp. Callers must read the values back from those fields.
							resultInfo.setMessage(parser.getAttributeValue(
									null, "ROOMKEY"));
							resultInfo.setDescription(parser.getAttributeValue(null, "USERKEY"));
							resultInfo.setTimestamp(parser.getAttributeValue(null, "TIMESTAMP"));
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
			return resultInfo;
		}

		@Override
		public ResultInfo parse(File file) throws IOException {
			ResultInfo resultInfo = new ResultInfo();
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
						if ("ALLREAD".equals(parser.getName())) {
							String ret = parser
									.getAttributeValue(null, "RESULT");
							if (!TextUtils.isEmpty(ret)) {
								resultInfo
										.setStatusCode(Integer.parseInt(ret));
							}
							resultInfo.setMessage(parser.getAttributeValue(
									null, "ROOMKEY"));
							resultInfo.setDescription(parser.getAttributeValue(null, "USERKEY"));
							resultInfo.setTimestamp(parser.getAttributeValue(null, "TIMESTAMP"));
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
			return resultInfo;
		}
	}
}
