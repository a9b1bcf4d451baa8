/*
 * Builds the XML body of a user status message and, through the nested StatusParser, reads the
 * STATE and USERKEY of the first STATUS element in a reply into a CountedTextPacket. The request
 * side only formats its two constructor values. The parser side, reading from a string or a file,
 * skips events until a STATUS start tag or the document end and stops there.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StatusRequest extends XmlMessage {
	private int state;
	private String userKey;

	public StatusRequest(int state, String userKey) {
		this.state = state;
		this.userKey = userKey;
	}

	@Override
	public String toXmlBody() {
		// Values are inserted without escaping, so userKey must hold no quote or angle bracket;
		// for state 1 and key u7 the body is <USER><STATUS STATE="1"
		// USERKEY="u7"></STATUS></USER>, and a null key prints as the text null.
		return "<USER><STATUS STATE=\"" + state + "\" USERKEY=\"" + userKey + "\"></STATUS></USER>";
	}

	public static class StatusParser implements ResponseParser<CountedTextPacket> {
		@Override
		public CountedTextPacket parse(String xml) {
			CountedTextPacket packet = new CountedTextPacket();
			StringReader in = null;
			try {
				in = new StringReader(xml);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean hanguls = false;
				while (!hanguls) {
					int type = parser.next();
					switch (type) {
					case XmlPullParser.START_TAG:
						if ("STATUS".equals(parser.getName())) {
							// A missing or non-numeric STATE makes parseInt throw
							// NumberFormatException, which neither catch below handles, so it
							// leaves parse after the finally closes the reader.
							packet.setCount(Integer.parseInt(parser.getAttributeValue(null, "STATE")));
							packet.setText(parser.getAttributeValue(null, "USERKEY"));
							hanguls = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						hanguls = true;
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// keep what was parsed so far
			} catch (IOException e) {
				// keep what was parsed so far
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return packet;
		}

		@Override
		public CountedTextPacket parse(File file) throws IOException {
			CountedTextPacket packet = new CountedTextPacket();
			FileReader in = null;
			try {
				in = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean hanguls = false;
				while (!hanguls) {
					int type = parser.next();
					switch (type) {
					case XmlPullParser.START_TAG:
						if ("STATUS".equals(parser.getName())) {
							packet.setCount(Integer.parseInt(parser.getAttributeValue(null, "STATE")));
							packet.setText(parser.getAttributeValue(null, "USERKEY"));
							hanguls = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						hanguls = true;
						break;
					default:
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// keep what was parsed so far
			} catch (IOException e) {
				// keep what was parsed so far
			} finally {
				if (in != null) {
					in.close();
				}
			}
			return packet;
		}
	}
}
