/*
 * Scans an alarm reply for the first DOC element whose KIND is 3 and returns its NEW count in an
 * IntValuePacket. Blank and negative numbers are turned into 0. The scan stops at that DOC, at the
 * closing ALARM tag or at the end of the document, whichever comes first. The string and file
 * overloads share this logic.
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

public class AlarmDocParser implements ResponseParser<IntValuePacket> {
	/**
	 * A null or empty value gives 0, "-2" gives 0 and "5" gives 5. Non-numeric text makes parseInt
	 * throw NumberFormatException, which is not caught in parse.
	 */
	private int parseNonNegative(String value) {
		if(TextUtils.isEmpty(value)) {
			return 0;
		} else {
			int number = Integer.parseInt(value);
			
			return number < 0 ? 0 : number;
		}
	}
	
	@Override
	public IntValuePacket parse(String xml) {
		IntValuePacket result = new IntValuePacket();

		StringReader reader = null;
		try {
			reader = new StringReader(xml);

			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
					false);
			xmlPullParser.setInput(reader);

			boolean end = false;
			while (!end) {
				switch (xmlPullParser.next()) {
				case XmlPullParser.START_TAG:
					if ("DOC".equals(xmlPullParser.getName())) {
						// A DOC element with any other KIND, including a missing one (which counts
						// as 0), is skipped, and scanning continues to later DOC elements.
						int kind = parseNonNegative(xmlPullParser.getAttributeValue(null, "KIND"));
						if(kind == 3) {
							result.setValue(parseNonNegative(xmlPullParser.getAttributeValue(null, "NEW")));
							end = true;
						}
					}
					break;

				case XmlPullParser.END_TAG:
					// Closing ALARM ends the scan, so a KIND 3 DOC that appears after it is never
					// read and the packet's value stays unset.
					if("ALARM".equals(xmlPullParser.getName())) {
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

		return result;
	}

	/**
	 * FileNotFoundException is caught as an IOException inside the try, so a missing file returns
	 * an unset packet instead of throwing.
	 */
	@Override
	public IntValuePacket parse(File file) throws IOException {
		IntValuePacket result = new IntValuePacket();

		FileReader reader = null;
		try {
			reader = new FileReader(file);

			XmlPullParser xmlPullParser = Xml.newPullParser();
			xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
					false);
			xmlPullParser.setInput(reader);

			boolean end = false;
			while (!end) {
				switch (xmlPullParser.next()) {
				case XmlPullParser.START_TAG:
					if ("DOC".equals(xmlPullParser.getName())) {
						int kind = parseNonNegative(xmlPullParser.getAttributeValue(null, "KIND"));
						if(kind == 3) {
							result.setValue(parseNonNegative(xmlPullParser.getAttributeValue(null, "NEW")));
							end = true;
						}
					}
					break;

				case XmlPullParser.END_TAG:
					if("ALARM".equals(xmlPullParser.getName())) {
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

		return result;
	}

}
