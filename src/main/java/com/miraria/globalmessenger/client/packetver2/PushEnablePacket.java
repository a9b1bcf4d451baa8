/*
 * Builds the request that switches push notifications with a numeric flag, and parses the
 * ENABLEPUSH reply into a PushEnableResult. The request is one ENABLEPUSH element inside USER. The
 * parser stops at the first ENABLEPUSH start tag or at the end of the document, and reads two
 * optional integer attributes. Parse and I/O errors are caught with no action, so a broken reply
 * returns default values.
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

public class PushEnablePacket extends XmlMessage {
	/**
	 * Sent as given, with no range check; what the value means is left to the server.
	 */
	private int enableFlag;

	public PushEnablePacket(int x) {
		enableFlag = x;
	}

	@Override
	public String toXmlBody() {
		// The int is written in decimal, so a flag of 1 gives <USER><ENABLEPUSH
		// ENABLE="1"/></USER>.
		StringBuilder b = new StringBuilder("<USER>");
		b.append("<ENABLEPUSH ENABLE=\"");
		b.append(enableFlag);
		b.append("\"/>");
		b.append("</USER>");
		return b.toString();
	}

	public static class PushEnableParser implements
			ResponseParser<PushEnableResult> {
		@Override
		public PushEnableResult parse(String body) {
			PushEnableResult response = new PushEnableResult();
			StringReader in = null;
			try {
				in = new StringReader(body);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean finished = false;
				while (!finished) {
					switch (parser.next()) {
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
					case XmlPullParser.START_TAG:
						if ("ENABLEPUSH".equals(parser.getName())) {
							String ret = parser.getAttributeValue(null,
									"RESULT");
							// Each attribute is applied only when present, so a reply with RESULT
							// alone leaves enabled at its default of 0. A non-numeric value in
							// either attribute throws NumberFormatException to the caller.
							if (!TextUtils.isEmpty(ret)) {
								response.setStatusCode(Integer.parseInt(ret));
							}
							String ena = parser.getAttributeValue(null,
									"ENABLE");
							if (!TextUtils.isEmpty(ena)) {
								response.setEnabled(Integer.parseInt(ena));
							}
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
			return response;
		}

		@Override
		public PushEnableResult parse(File file) throws IOException {
			PushEnableResult response = new PushEnableResult();
			FileReader in = null;
			try {
				in = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in);
				boolean finished = false;
				while (!finished) {
					switch (parser.next()) {
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
					case XmlPullParser.START_TAG:
						if ("ENABLEPUSH".equals(parser.getName())) {
							String ret = parser.getAttributeValue(null,
									"RESULT");
							if (!TextUtils.isEmpty(ret)) {
								response.setStatusCode(Integer.parseInt(ret));
							}
							String ena = parser.getAttributeValue(null,
									"ENABLE");
							if (!TextUtils.isEmpty(ena)) {
								response.setEnabled(Integer.parseInt(ena));
							}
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
			return response;
		}
	}
}
