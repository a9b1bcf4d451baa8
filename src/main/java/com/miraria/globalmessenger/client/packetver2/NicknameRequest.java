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

/**
 * Outgoing message that writes a nickname and a user key as attributes of a single NICKNAME
 * element inside USER.
 */
public class NicknameRequest extends XmlMessage {
	private String nickname;
	private String userKey;

	public NicknameRequest(String nickname, String userKey) {
		this.nickname = nickname;
		this.userKey = userKey;
	}

	/**
	 * Produces the whole body in one string; no XML writer is involved, so escaping is done by
	 * hand.
	 */
	@Override
	public String toXmlBody() {
		// Attribute values are escaped so they cannot break out of the XML markup.
		return "<USER><NICKNAME NAME=\"" + TextUtils.htmlEncode(String.valueOf(nickname)) + "\""
				+ " USERKEY=\"" + TextUtils.htmlEncode(String.valueOf(userKey)) + "\""
				+ "></NICKNAME></USER>";
	}

	/**
	 * Reads the NAME and USERKEY attributes of a NICKNAME element into a KeyValue: NAME becomes
	 * the key and USERKEY the value.
	 */
	public static class NicknameParser implements ResponseParser<KeyValue> {

		@Override
		public KeyValue parse(String xml) {
			// A new packet is returned even when no NICKNAME element is found, so callers get
			// empty fields rather than null.
			KeyValue packet = new KeyValue();
			StringReader r = null;
			try {
				r = new StringReader(xml);
				final XmlPullParser p = Xml.newPullParser();
				// Element names are matched as plain text, so a prefixed name would not equal
				// "NICKNAME".
				p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				p.setInput(r);

				// The loop stops at the first matching element or at the end of the document,
				// whichever comes first.
				for (boolean done = false; !done;) {
					final int ev = p.next();
					switch (ev) {
					case XmlPullParser.START_TAG:
						if ("NICKNAME".equals(p.getName())) {
							packet.setKey(p.getAttributeValue(null, "NAME"));
							packet.setValue(p.getAttributeValue(null,
									"USERKEY"));
							// Only the first NICKNAME element is read.
							done = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// Malformed input: keep what was parsed so far.
			} catch (IOException e) {
				// Unreadable input: keep what was parsed so far.
			} finally {
				if (r != null)
					r.close();
			}

			return packet;
		}

		/**
		 * Same walk as parse(String), but reading from a file.
		 */
		@Override
		public KeyValue parse(File xmlFile) throws IOException {
			KeyValue packet = new KeyValue();
			FileReader r = null;
			try {
				r = new FileReader(xmlFile);
				final XmlPullParser p = Xml.newPullParser();
				p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				p.setInput(r);

				for (boolean done = false; !done;) {
					final int ev = p.next();
					switch (ev) {
					case XmlPullParser.START_TAG:
						if ("NICKNAME".equals(p.getName())) {
							packet.setKey(p.getAttributeValue(null, "NAME"));
							packet.setValue(p.getAttributeValue(null,
									"USERKEY"));
							// Only the first NICKNAME element is read.
							done = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						done = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
				// Malformed input: keep what was parsed so far.
			} catch (IOException e) {
				// Unreadable input: keep what was parsed so far.
			} finally {
				if (r != null)
					r.close();
			}

			return packet;
		}

	}

}
