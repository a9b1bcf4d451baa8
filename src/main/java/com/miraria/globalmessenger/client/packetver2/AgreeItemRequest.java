/*
 * Builds a USER/AGREEITEM request that carries an item name and an integer enable value, and reads
 * the matching reply into a NoOpResponse. toXmlBody writes both values as attributes of one
 * AGREEITEM element. AgreeItemParser looks for the first AGREEITEM start tag and stores its ENABLE
 * value as the status code and its ITEM value as the item. Its two parse overloads run the same
 * loop and differ only in whether the XML comes from a string or a file.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AgreeItemRequest extends XmlMessage {
	private String item;
	private int enable;

	/**
	 * Only stores the values; they are not read until toXmlBody runs.
	 */
	public AgreeItemRequest(String item, int enable) {
		this.item = item;
		this.enable = enable;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xml = new StringBuilder();

		xml.append("<USER>");
		xml.append("<AGREEITEM ");
		// The item is appended as is, so it must already be text that is valid inside a
		// double-quoted attribute. For example, item "push" with enable 1 gives <USER><AGREEITEM
		// ITEM="push" ENABLE="1"></AGREEITEM></USER>.
		xml.append("ITEM=\"").append(item).append("\" ");
		xml.append("ENABLE=\"").append(enable).append("\"");
		xml.append("></AGREEITEM>");
		xml.append("</USER>");

		return xml.toString();
	}

	public static class AgreeItemParser implements ResponseParser<NoOpResponse> {
		@Override
		public NoOpResponse parse(String xml) {
			NoOpResponse resp = new NoOpResponse();

			StringReader reader = null;
			try {
				reader = new StringReader(xml);

				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);

				boolean end = false;
				// The loop skips every other tag and stops at the first AGREEITEM element or at
				// the end of the document.
				while (!end) {
					switch (xmlPullParser.next()) {
					case XmlPullParser.START_TAG:
						if ("AGREEITEM".equals(xmlPullParser.getName())) {
							// If ENABLE is missing, getAttributeValue returns null and parseInt
							// throws NumberFormatException. The catch blocks below do not catch
							// it, so it leaves parse.
							resp.setStatusCode(Integer
									.parseInt(xmlPullParser.getAttributeValue(
											null, "ENABLE")));
							resp.setItem(xmlPullParser.getAttributeValue(null,
									"ITEM"));
							end = true;
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			// On malformed XML, or when no AGREEITEM is found, the caught exception is dropped and
			// the response comes back with the fields of a freshly made NoOpResponse.
			return resp;
		}

		/**
		 * A missing file raises FileNotFoundException inside the try, and the IOException catch
		 * takes it, so an empty response is returned. Only an IOException from close in the
		 * finally block can reach the caller.
		 */
		@Override
		public NoOpResponse parse(File file) throws IOException {
			NoOpResponse resp = new NoOpResponse();

			FileReader reader = null;
			try {
				reader = new FileReader(file);

				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(
						XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);

				boolean end = false;
				while (!end) {
					switch (xmlPullParser.next()) {
					case XmlPullParser.START_TAG:
						if ("AGREEITEM".equals(xmlPullParser.getName())) {
							resp.setStatusCode(Integer
									.parseInt(xmlPullParser.getAttributeValue(
											null, "ENABLE")));
							resp.setItem(xmlPullParser.getAttributeValue(null,
									"ITEM"));
							end = true;
						}
						break;

					case XmlPullParser.END_DOCUMENT:
						end = true;
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (reader != null) {
					reader.close();
				}
			}

			return resp;
		}
	}
}
