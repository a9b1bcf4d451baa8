/*
 * Reads a server reply into an EmptyPacket by finding the first CLOSE element and using its STATUS
 * attribute as the status code. The two parse methods run the same pull loop, one over a string
 * and one over a file. The loop stops at that element or at the end of the document, so later
 * elements are never read. XmlPullParserException and IOException are caught with no action, so
 * the packet keeps whatever was set before the failure.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CloseParser implements ResponseParser<EmptyPacket> {
	@Override
	public EmptyPacket parse(String body) {
		EmptyPacket ret = new EmptyPacket();
		StringReader in = null;
		try {
			in = new StringReader(body);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			boolean finished = false;
			while (!finished) {
				switch (parser.next()) {
				case XmlPullParser.END_DOCUMENT:
					finished = true;
					break;
				case XmlPullParser.START_TAG:
					if ("CLOSE".equals(parser.getName())) {
						String txt = parser.getAttributeValue(null, "STATUS");
						// A missing or empty STATUS gives 0, so <CLOSE/> yields 0 and <CLOSE
						// STATUS="3"/> yields 3. A non-numeric value throws NumberFormatException,
						// which neither catch handles.
						if (TextUtils.isEmpty(txt)) {
							ret.setStatusCode(0);
						} else {
							ret.setStatusCode(Integer.parseInt(txt));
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
		return ret;
	}

	@Override
	public EmptyPacket parse(File file) throws IOException {
		EmptyPacket ret = new EmptyPacket();
		FileReader in = null;
		try {
			in = new FileReader(file);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in);
			boolean finished = false;
			while (!finished) {
				switch (parser.next()) {
				case XmlPullParser.END_DOCUMENT:
					finished = true;
					break;
				case XmlPullParser.START_TAG:
					if ("CLOSE".equals(parser.getName())) {
						String txt = parser.getAttributeValue(null, "STATUS");
						if (TextUtils.isEmpty(txt)) {
							ret.setStatusCode(0);
						} else {
							ret.setStatusCode(Integer.parseInt(txt));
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
		return ret;
	}
}
