/*
 * Parses a log-on/log-off notice into a PayloadPacket. Its payload is a ContactList.Item built
 * from the first LOGONOFF element, with USERKEY as the label, the parsed LOGINTYPE as the size and
 * LOGIN as the index. Parsing stops as soon as that element is read, and if none is present the
 * payload is never set.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ContactList;
import app.messenger.StringListParser;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LogonOffResponseParser implements ResponseParser<PayloadPacket> {
	@Override
	public PayloadPacket parse(String xmlBody) {
		PayloadPacket packet = new PayloadPacket();

		StringReader stringReader = null;
		try {
			stringReader = new StringReader(xmlBody);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stringReader);

			boolean endDocument = false;
			while (!endDocument) {
				switch (parser.next()) {
				case XmlPullParser.START_TAG:
					if ("LOGONOFF".equals(parser.getName())) {
						ContactList.Item contact = new ContactList.Item();
						contact.setLabel(parser.getAttributeValue(null, "USERKEY"));
						contact.setSize(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
						// LOGIN must be present and must be a decimal int. A missing value or text
						// such as "yes" makes Integer.parseInt throw NumberFormatException, which
						// the catches below do not cover, so it leaves parse.
						contact.setIndex(Integer.parseInt(parser.getAttributeValue(null, "LOGIN")));
						packet.setPayload(contact);

						// Later LOGONOFF elements are never read because the loop ends here.
						endDocument = true;
					}
					break;
				// Closing tags carry nothing; only the first LOGONOFF element or the end of input
				// ends the loop.
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.END_DOCUMENT:
					endDocument = true;
					break;
				}
			}
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		} finally {
			if (stringReader != null) {
				stringReader.close();
			}
		}

		return packet;
	}

	/**
	 * Does the same over a file. Failure to open it is caught as an IOException and yields an
	 * empty packet, so only close() can throw.
	 */
	@Override
	public PayloadPacket parse(File xmlBody) throws IOException {
		PayloadPacket packet = new PayloadPacket();

		FileReader fileReader = null;
		try {
			fileReader = new FileReader(xmlBody);
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(fileReader);

			boolean endDocument = false;
			while (!endDocument) {
				switch (parser.next()) {
				case XmlPullParser.START_TAG:
					if ("LOGONOFF".equals(parser.getName())) {
						ContactList.Item contact = new ContactList.Item();
						contact.setLabel(parser.getAttributeValue(null, "USERKEY"));
						contact.setSize(StringListParser.parseSpan(parser.getAttributeValue(null, "LOGINTYPE")));
						contact.setIndex(Integer.parseInt(parser.getAttributeValue(null, "LOGIN")));
						packet.setPayload(contact);

						endDocument = true;
					}
					break;
				case XmlPullParser.END_TAG:
					break;
				case XmlPullParser.END_DOCUMENT:
					endDocument = true;
					break;
				}
			}
		} catch (XmlPullParserException ex) {
		} catch (IOException ex) {
		} finally {
			if (fileReader != null) {
				fileReader.close();
			}
		}

		return packet;
	}
}
