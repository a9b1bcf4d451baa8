/*
 * Reads a SIP response XML, from a string or a file, into a FourFieldInfo by copying the
 * attributes of the first SIPRES element found. Both parse methods run the same pull loop: they
 * skip every event until a SIPRES start tag or the end of the document, fill the result from that
 * tag's attributes, then stop, so later elements are never read. Parser and read errors are
 * swallowed and the object built so far is returned. That object is an empty FourFieldInfo when no
 * SIPRES tag was reached.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import com.miraria.globalmessenger.util.TimeUtils;

import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SipResponseParser implements ResponseParser<FourFieldInfo> {
	/**
	 * Turns the VIDEO attribute into a boolean where only a positive integer counts as on: "1"
	 * gives true, while "0", "-3", "yes" or a missing attribute (null makes parseInt throw) give
	 * false.
	 */
	private boolean parseFlag(String value) {
		int number = 0;
		try {
			number = Integer.parseInt(value);
		} catch (final Exception ignored) {
			// not a number: treated as off
		}
		return number > 0;
	}

	@Override
	public FourFieldInfo parse(String xml) {
		FourFieldInfo info = new FourFieldInfo();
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
					// A missing attribute comes back from getAttributeValue as null and is passed
					// on unchanged, and TIMESTAMP is handed to TimeUtils.parseTimestamp as is.
					if ("SIPRES".equals(parser.getName())) {
						info.setThird(parser.getAttributeValue(null, "FROM_USERKEY"));
						info.setToUserKey(parser.getAttributeValue(null, "TO_USERKEY"));
						info.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
						info.setSecond(parser.getAttributeValue(null, "ROOMKEY"));
						info.setNumber(parser.getAttributeValue(null, "NUMBER"));
						info.setIgnoredNumber(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP")));
						info.setIgnoredFlag(parseFlag(parser.getAttributeValue(null, "VIDEO")));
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
		return info;
	}

	@Override
	public FourFieldInfo parse(File file) throws IOException {
		FourFieldInfo info = new FourFieldInfo();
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
					if ("SIPRES".equals(parser.getName())) {
						info.setThird(parser.getAttributeValue(null, "FROM_USERKEY"));
						info.setToUserKey(parser.getAttributeValue(null, "TO_USERKEY"));
						info.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
						info.setSecond(parser.getAttributeValue(null, "ROOMKEY"));
						info.setNumber(parser.getAttributeValue(null, "NUMBER"));
						info.setIgnoredNumber(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP")));
						info.setIgnoredFlag(parseFlag(parser.getAttributeValue(null, "VIDEO")));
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
		return info;
	}
}
