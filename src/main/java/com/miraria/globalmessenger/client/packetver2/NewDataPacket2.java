/*
 * Asks the server for pending data with an empty USER/MNEWDATA2 request, and NewDataResponseParser
 * reads the reply into a TimestampHolder. The parser takes TOTAL from MNEWDATA2 as the holder's
 * timestamp. When TOTAL is nonzero it sets the extension flag and adds the text of each NEWDATA
 * element before the closing MNEWDATA2 to the holder's list, in document order. Malformed XML and
 * read errors are swallowed, and the partly filled holder is returned.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewDataPacket2 extends XmlMessage {

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();
		xml.append("<USER>");
		xml.append("<MNEWDATA2></MNEWDATA2>");
		xml.append("</USER>");
		return xml.toString();
	}

	public static class NewDataResponseParser implements ResponseParser<TimestampHolder> {

		@Override
		public TimestampHolder parse(String xmlStr) {
			TimestampHolder holder = new TimestampHolder();
			// The list is attached before parsing and filled in place, so every returned holder
			// carries a list. It is empty when TOTAL is zero or no NEWDATA appears.
			Vector<String> listDecrypt = new Vector<String>();
			holder.setListDecrypt(listDecrypt);
			StringReader stringReader = null;
			boolean done = false;
			try {
				stringReader = new StringReader(xmlStr);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stringReader);
				while (!done) {
					int eventType = parser.next();
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if ("MNEWDATA2".equals(parser.getName())) {
								// A missing TOTAL makes Long.parseLong throw
								// NumberFormatException, which the catches do not handle. For
								// example, TOTAL 3 with two NEWDATA children gives timestamp 3,
								// extension true and a list of two strings.
								holder.setTimestamp(Long.parseLong(parser.getAttributeValue(null, "TOTAL")));
								if (holder.getTimestamp() != 0) {
									holder.setExtension(true);
								} else {
									holder.setExtension(false);
									// a zero TOTAL ends parsing
									done = true;
								}
							} else if ("NEWDATA".equals(parser.getName())) {
								// nextText returns the element's text and leaves the parser on its
								// end tag, so the loop moves on to the next sibling.
								listDecrypt.add(parser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							// Closing MNEWDATA2 ends the loop, so NEWDATA elements after it are
							// not read.
							if ("MNEWDATA2".equals(parser.getName())) {
								done = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							done = true;
							break;
					}
				}

			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (stringReader != null) {
					stringReader.close();
				}
			}
			return holder;
		}

		@Override
		public TimestampHolder parse(File xmlFile) throws IOException {
			TimestampHolder holder = new TimestampHolder();
			Vector<String> listDecrypt = new Vector<String>();
			holder.setListDecrypt(listDecrypt);
			FileReader fileReader = null;
			boolean done = false;
			try {
				fileReader = new FileReader(xmlFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileReader);
				while (!done) {
					int eventType = parser.next();
					switch (eventType) {
						case XmlPullParser.START_TAG:
							if ("MNEWDATA2".equals(parser.getName())) {
								holder.setTimestamp(Long.parseLong(parser.getAttributeValue(null, "TOTAL")));
								if (holder.getTimestamp() != 0) {
									holder.setExtension(true);
								} else {
									holder.setExtension(false);
									// a zero TOTAL ends parsing
									done = true;
								}
							} else if ("NEWDATA".equals(parser.getName())) {
								listDecrypt.add(parser.nextText());
							}
							break;
						case XmlPullParser.END_TAG:
							if ("MNEWDATA2".equals(parser.getName())) {
								done = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							done = true;
							break;
					}
				}

			} catch (XmlPullParserException e) {

			} catch (IOException e) {

			} finally {
				if (fileReader != null) {
					fileReader.close();
				}
			}
			return holder;
		}
	}
}
