/*
 * Reads the first MEMOREVDATA element of a reply into a PairResult, with the MEMO attribute as the
 * first value and USERKEY as the second. Every other tag is skipped. Scanning ends at that element
 * or at the end of the document. XML and IO errors are caught and dropped, so the caller gets
 * whatever had been set, or an untouched PairResult. The string and file overloads differ only in
 * their reader.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MemoRevDataParser implements ResponseParser<PairResult> {

	@Override
	public PairResult parse(String xml) {
		PairResult entry = new PairResult();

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
					if ("MEMOREVDATA".equals(xmlPullParser.getName())) {
						// Callers read the memo from getFirst and the user key from getSecond, so
						// swapping these two calls would swap the meanings.
						entry.setFirst(xmlPullParser.getAttributeValue(null,
								"MEMO"));
						entry.setSecond(xmlPullParser.getAttributeValue(null,
								"USERKEY"));
						// Ending here means any later MEMOREVDATA element in the same reply is
						// ignored.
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
			// The reader is closed whether parsing finished, failed or found nothing.
			if (reader != null) {
				reader.close();
			}
		}

		return entry;
	}

	/**
	 * A missing file raises FileNotFoundException inside the try, and the IOException catch takes
	 * it, so an empty PairResult is returned. Only a failure in close can reach the caller.
	 */
	@Override
	public PairResult parse(File file) throws IOException {
		PairResult entry = new PairResult();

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
					if ("MEMOREVDATA".equals(xmlPullParser.getName())) {
						entry.setFirst(xmlPullParser.getAttributeValue(null,
								"MEMO"));
						entry.setSecond(xmlPullParser.getAttributeValue(null,
								"USERKEY"));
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

		return entry;
	}

}
