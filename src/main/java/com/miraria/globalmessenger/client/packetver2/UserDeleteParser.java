/*
 * Reads the first USERDEL element of an XML reply, given as a string or a file, into a
 * StringListPacket. RESULT becomes the status code and FOLDERKEY the title. parseList splits the
 * comma-separated USERKEY and GROUPKEY attributes into lists, which go to setUserKeys and
 * ignoreValues. Both parse methods run the same pull loop, stop at the first USERDEL element or at
 * the end of the document, and ignore caught errors, so the packet may come back partly filled.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserDeleteParser implements ResponseParser<StringListPacket> {

	/**
	 * Splits on commas and drops empty pieces, so "a,,b," gives [a, b].
	 */
	private Vector<String> parseList(String raw) {
		final String[] values = raw.split(",");
		final Vector<String> buffer = new Vector<String>();
		if (values.length > 0) {
			for (int i = 0; i < values.length; i++) {
				if (!TextUtils.isEmpty(values[i]))
					buffer.add(values[i]);
			}
		}
		return buffer;
	}

	@Override
	public StringListPacket parse(String xml) {
		final StringListPacket packet = new StringListPacket();
		StringReader r = null;
		try {
			r = new StringReader(xml);
			final XmlPullParser p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			p.setInput(r);

			for (boolean done = false; !done;) {
				final int evt = p.next();
				switch (evt) {
				case XmlPullParser.START_TAG:
					// The tag must match "USERDEL" exactly, because namespace processing is off.
					if ("USERDEL".equals(p.getName())) {
						final String rawResultCode = p.getAttributeValue(null,
								"RESULT");
						// A missing or empty RESULT gives status 0, and "3" gives 3.
						if (TextUtils.isEmpty(rawResultCode)) {
							packet.setStatusCode(0);
						} else {
							packet.setStatusCode(Integer
									.parseInt(rawResultCode));
						}
						packet.setTitle(p.getAttributeValue(null, "FOLDERKEY"));
						// For example, USERKEY="u1,u2" gives the list [u1, u2].
						packet.setUserKeys(parseList(p.getAttributeValue(null,
								"USERKEY")));
						packet.ignoreValues(parseList(p.getAttributeValue(null,
								"GROUPKEY")));
						// Only the first USERDEL element is read.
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

		// Returned even after a caught error; input without a USERDEL element leaves the packet
		// with its defaults.
		return packet;
	}

	@Override
	public StringListPacket parse(File xmlFile) throws IOException {
		final StringListPacket packet = new StringListPacket();
		FileReader r = null;
		try {
			// A missing file throws FileNotFoundException, an IOException, which the catch below
			// absorbs, so an unfilled packet is returned.
			r = new FileReader(xmlFile);
			final XmlPullParser p = Xml.newPullParser();
			p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			p.setInput(r);

			for (boolean done = false; !done;) {
				final int evt = p.next();
				switch (evt) {
				case XmlPullParser.START_TAG:
					if ("USERDEL".equals(p.getName())) {
						final String rawResultCode = p.getAttributeValue(null,
								"RESULT");
						if (TextUtils.isEmpty(rawResultCode)) {
							packet.setStatusCode(0);
						} else {
							packet.setStatusCode(Integer
									.parseInt(rawResultCode));
						}
						packet.setTitle(p.getAttributeValue(null, "FOLDERKEY"));
						packet.setUserKeys(parseList(p.getAttributeValue(null,
								"USERKEY")));
						packet.ignoreValues(parseList(p.getAttributeValue(null,
								"GROUPKEY")));
						// Only the first USERDEL element is read.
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
			// FileReader.close can throw IOException, which leaves through the method's throws
			// clause.
			if (r != null)
				r.close();
		}

		return packet;
	}

}
