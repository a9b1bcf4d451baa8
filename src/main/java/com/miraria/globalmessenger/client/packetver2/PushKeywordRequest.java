/*
 * Builds the fixed request body that asks for the push keyword list, and parses the reply into an
 * ItemListPacket2 of KeywordEntry objects. Both parse variants open a reader, hand a pull parser
 * to the shared parseXml loop, and then attach the collected items. A reply that breaks partway
 * therefore still returns the status and the keywords read before the error. Parse and I/O errors
 * are swallowed in both variants.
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

import com.miraria.globalmessenger.provider.KeywordEntry;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushKeywordRequest extends XmlMessage{
	@Override
	public String toXmlBody() {
		// The body is always the same: a USER element holding an empty PUSHKEYWORDLIST element.
		final StringBuilder xmlBody = new StringBuilder();

		xmlBody.append("<USER>");
		xmlBody.append("<PUSHKEYWORDLIST />");
		xmlBody.append("</USER>");

		return xmlBody.toString();
	}
	
	public static class PushKeywordParser implements ResponseParser<ItemListPacket2> {
		@Override
		public ItemListPacket2 parse(String xml) {
			final ItemListPacket2 resultPacket = new ItemListPacket2();
			Vector<KeywordEntry> items = new Vector<KeywordEntry>();

			// parse
			StringReader reader = null;
			try {
				reader = new StringReader(xml);
				final XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);

				// parseXml fills resultPacket's status and the items vector in place. items is
				// attached after the try, so it is set even when parsing throws.
				parseXml(resultPacket, items, parser);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null)
					reader.close();
			}

			resultPacket.setItems(items);
			return resultPacket;
		}

		@Override
		public ItemListPacket2 parse(File xml) throws IOException {
			final ItemListPacket2 resultPacket = new ItemListPacket2();
			Vector<KeywordEntry> items = new Vector<KeywordEntry>();

			// parse
			FileReader reader = null;
			try {
				// A missing file throws FileNotFoundException here, which the IOException catch
				// swallows. The result is a packet with no items and no status set by this parser.
				reader = new FileReader(xml);
				final XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				parseXml(resultPacket, items, parser);
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null)
					reader.close();
			}

			resultPacket.setItems(items);
			return resultPacket;
		}
		
		private void parseXml(ItemListPacket2 resultPacket, Vector<KeywordEntry> items, XmlPullParser parser)
				throws XmlPullParserException, IOException {
			// Only END_DOCUMENT ends the loop, so every PUSHKEYWORDITEM in the reply is collected
			// wherever it is nested.
			boolean end = false;
			while (!end) {
				switch (parser.next()) {
				case XmlPullParser.START_TAG:
					if ("PUSHKEYWORDLIST".equals(parser.getName())) {
						// -1 marks a RESULT attribute that is missing or not an integer; the parse
						// exception is printed and parsing continues.
						int statusCode = -1;
						try {
							statusCode = Integer.parseInt(parser.getAttributeValue(null, "RESULT"));
						} catch (Exception e) {
							e.printStackTrace();
						}
						resultPacket.setStatusCode(statusCode);
					} else if ("PUSHKEYWORDITEM".equals(parser.getName())) {
						String uri = parser.getAttributeValue(null, "ID");
						// nextText reads the item's text and moves past its end tag. Each item
						// becomes one KeywordEntry built from its ID attribute and text, kept in
						// document order.
						String text = parser.nextText();

						KeywordEntry keywordEntry = new KeywordEntry(uri, text);
						items.add(keywordEntry);
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					end = true;
					break;
				}
			}
		}

	}
}
