/*
 * Turns a file-request XML response into a CloudFileInfo, read either from a string or from a file
 * with the same pull-parser loop. The loop copies the attributes of an MFILEREQ element onto the
 * result and decodes the text of a THUMBNAIL element. It stops at the closing FILE tag or at the
 * end of the document. The string variant swallows XML and I/O errors and returns whatever was
 * filled so far, while the file variant rethrows them as IOException.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.messenger.ResponseParser;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileRequestParser implements ResponseParser<CloudFileInfo> {

	/**
	 * Returns -1 for a null or empty value and also for text that Long.parseLong rejects, because
	 * result keeps its initial -1 when parsing throws; for example "90" gives 90 and "9x" gives
	 * -1.
	 */
	private long parseLongOrNegative(String value) {
		long result = -1;
		try {
			if (TextUtils.isEmpty(value))
				return -1;

			result = Long.parseLong(value);
		} catch (Exception e) {
		}
		return result;
	}

	@Override
	public CloudFileInfo parse(String xml) {
		// The result is created before parsing, so a partly read document still yields an object;
		// fields with no matching attribute keep whatever CloudFileInfo starts with.
		final CloudFileInfo result = new CloudFileInfo();

		StringReader reader = null;
		try {
			reader = new StringReader(xml);
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);

			boolean end = false;
			// The loop runs until the closing FILE tag or END_DOCUMENT. Elements after </FILE> are
			// never read, and a second MFILEREQ before that tag would overwrite the first one's
			// values.
			while (!end) {
				final int eventType = parser.next();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("MFILEREQ".equals(parser.getName())) {
						result.setUrl(parser.getAttributeValue(null, "FILEKEY"));
						result.setSender(parser.getAttributeValue(null, "ROOMKEY"));
						// SIZE is parsed without a guard, so a missing or non-numeric SIZE throws
						// NumberFormatException out of parse, because only XML and I/O exceptions
						// are caught below.
						result.setFileSize(Long.parseLong(parser.getAttributeValue(null, "SIZE")));

						String displayName = null;
						try {
							// NAME is URL-decoded as UTF-8, so "a%20b+c" becomes "a b c". A
							// malformed escape such as "%zz" raises IllegalArgumentException and
							// falls back to the raw attribute.
							displayName = parser.getAttributeValue(null, "NAME") == null ? null : URLDecoder.decode(parser.getAttributeValue(null, "NAME"), "utf-8");
						} catch (UnsupportedEncodingException | IllegalArgumentException e) {
							displayName = parser.getAttributeValue(null, "NAME");
						}
						result.setDisplayName(displayName);
						result.setReceiver(parser.getAttributeValue(null, "SENDER"));
						result.setFileName(parser.getAttributeValue(null, "FILETYPE"));
						String phoneNumber = parser.getAttributeValue(null, "NUMBER");
						// A missing or empty NUMBER is stored as an empty string rather than null.
						if (TextUtils.isEmpty(phoneNumber))
							phoneNumber = "";
						result.setPhoneNumber(phoneNumber);
						// RECORDINGTIME goes into the size field through the lenient parser, so it
						// becomes -1 when absent or unparsable instead of failing the way SIZE
						// does.
						result.setSize(parseLongOrNegative(parser.getAttributeValue(null, "RECORDINGTIME")));
						result.setIp(parser.getAttributeValue(null, "IP")); result.setMediaPath(parser.getAttributeValue(null, "PATH"));
						result.setNumber(parser.getAttributeValue(null, "PORT"));
						result.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
					} else if ("THUMBNAIL".equals(parser.getName())) {
						// nextText consumes the element's text up to its end tag. An empty body
						// sets the thumbnail to null instead of passing an empty string to the
						// decoder.
						String thumbnail = parser.nextText();
						if (TextUtils.isEmpty(thumbnail)) {
							result.setThumbnail((byte[]) null);
						} else {
							result.setThumbnail(HangulViewUtils.decodeThumbnail(thumbnail));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("FILE".equals(parser.getName())) {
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
			// Closing in finally releases the reader both on the normal path and when an exception
			// was swallowed.
			if (reader != null) {
				reader.close();
			}
		}

		return result;
	}

	@Override
	public CloudFileInfo parse(File xml) throws IOException {
		final CloudFileInfo result = new CloudFileInfo();

		FileReader reader = null;
		try {
			// A missing file makes this constructor throw FileNotFoundException, which is an
			// IOException and is rethrown below.
			reader = new FileReader(xml);
			final XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);

			boolean end = false;
			while (!end) {
				final int eventType = parser.next();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if ("MFILEREQ".equals(parser.getName())) {
						result.setUrl(parser.getAttributeValue(null, "FILEKEY"));
						result.setSender(parser.getAttributeValue(null, "ROOMKEY"));
						result.setFileSize(Long.parseLong(parser.getAttributeValue(null, "SIZE")));

						String displayName = null;
						try {
							displayName = parser.getAttributeValue(null, "NAME") == null ? null : URLDecoder.decode(parser.getAttributeValue(null, "NAME"), "utf-8");
						} catch (UnsupportedEncodingException | IllegalArgumentException e) {
							displayName = parser.getAttributeValue(null, "NAME");
						}
						result.setDisplayName(displayName);
						result.setReceiver(parser.getAttributeValue(null, "SENDER"));
						result.setFileName(parser.getAttributeValue(null, "FILETYPE"));
						String phoneNumber = parser.getAttributeValue(null, "NUMBER");
						if (TextUtils.isEmpty(phoneNumber))
							phoneNumber = "";
						result.setPhoneNumber(phoneNumber);
						result.setSize(parseLongOrNegative(parser.getAttributeValue(null, "RECORDINGTIME")));
						result.setIp(parser.getAttributeValue(null, "IP")); result.setMediaPath(parser.getAttributeValue(null, "PATH"));
						result.setNumber(parser.getAttributeValue(null, "PORT"));
						result.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
					} else if ("THUMBNAIL".equals(parser.getName())) {
						String thumbnail = parser.nextText();
						if (TextUtils.isEmpty(thumbnail)) {
							result.setThumbnail((byte[]) null);
						} else {
							result.setThumbnail(HangulViewUtils.decodeThumbnail(thumbnail));
						}
					}
					break;
				case XmlPullParser.END_TAG:
					if ("FILE".equals(parser.getName())) {
						end = true;
					}
					break;
				case XmlPullParser.END_DOCUMENT:
					end = true;
					break;
				}
			}
		} catch (XmlPullParserException e) {
			// Wrapping the parse error means callers see both parse errors and read errors as
			// IOException, the only type the method declares.
			throw new IOException(e);
		} catch (IOException e) {
			throw e;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}

		return result;
	}
}
