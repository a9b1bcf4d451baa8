/*
 * Builds the request that marks a file transfer finished, which carries only a file key, and
 * parses the server's MFILEFINISH reply into a DetailResponse. toXmlBody wraps the key in a
 * FILE/MFILEFINISH element. The nested FileFinishParser reads the reply from a string or from a
 * file with the same pull-parser loop. It copies attributes from the first MFILEFINISH element and
 * then stops. XML and I/O errors are swallowed, so the caller gets the DetailResponse as far as it
 * was filled before the error.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import com.miraria.globalmessenger.util.TimeUtils;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileFinishPacket2 extends XmlMessage {

	private String fileKey;

	public FileFinishPacket2(String fileKey) {
		super();
		this.fileKey = fileKey;
	}

	@Override
	public String toXmlBody() {
		// String.valueOf turns a null key into the text "null" before escaping, so the FILEKEY
		// attribute is always present.
		return "<FILE>"+
				"<MFILEFINISH FILEKEY=\""+escapeHtml(String.valueOf(fileKey))+"\">"
				+"</MFILEFINISH></FILE>";
	}

	public static class FileFinishParser implements ResponseParser<DetailResponse> {

		/**
		 * Lenient conversion: null or empty text gives 0, text that does not parse such as "abc"
		 * also gives 0, and "7" gives 7.
		 */
		private int parseInt(String value) {
			int val = 0;
			if( TextUtils.isEmpty(value) ) return val;
			try {
				val = Integer.parseInt(value);
			} catch( Exception e ) {
			}
			return val;
		}

		@Override
		public DetailResponse parse(String body) {
			StringReader reader = null;
			DetailResponse rs = new DetailResponse();
			try {
				reader = new StringReader(body);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				int event;
				boolean stop = false;
				String tag;
				while( !stop ) {
					event = parser.next();
					if( event==XmlPullParser.END_DOCUMENT ) {
						stop = true;
					} else if( event==XmlPullParser.START_TAG ) {
						tag = parser.getName();
						if( "MFILEFINISH".equals(tag) ) {
							// A missing or empty RESULT becomes status 0; any other value goes
							// through Integer.parseInt directly rather than the lenient helper
							// above.
							String value = parser.getAttributeValue(null, "RESULT");
							if( TextUtils.isEmpty(value) ) {
								rs.setStatusCode(0);
							} else {
								rs.setStatusCode(Integer.parseInt(value));
							}
							// Reply attributes land in DetailResponse fields with other names:
							// NUMBER becomes the title, ROOMKEY the body, and CLOUDDISK the
							// priority (0 when missing or non-numeric).
							rs.setTitle(parser.getAttributeValue(null, "NUMBER"));
							rs.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							rs.setBody(parser.getAttributeValue(null, "ROOMKEY"));
							rs.setPriority(parseInt(parser.getAttributeValue(null, "CLOUDDISK")));
							rs.setTimestamp(TimeUtils.parseTimestamp(parser.getAttributeValue(null,
									"TIMESTAMP")));
							// only the first MFILEFINISH element is read
							stop = true;
						}
					}
				}
			} catch(XmlPullParserException e){

			} catch(IOException e){

			} finally {
				if( reader!=null ) reader.close();
			}
			return rs;
		}

		@Override
		public DetailResponse parse(File in) throws IOException {
			FileReader reader = null;
			DetailResponse rs = new DetailResponse();
			try {
				reader = new FileReader(in);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				int event;
				boolean stop = false;
				String tag;
				while( !stop ) {
					event = parser.next();
					if( event==XmlPullParser.END_DOCUMENT ) {
						stop = true;
					} else if( event==XmlPullParser.START_TAG ) {
						tag = parser.getName();
						if( "MFILEFINISH".equals(tag) ) {
							String value = parser.getAttributeValue(null, "RESULT");
							if( TextUtils.isEmpty(value) ) {
								rs.setStatusCode(0);
							} else {
								rs.setStatusCode(Integer.parseInt(value));
							}
							rs.setTitle(parser.getAttributeValue(null, "NUMBER"));
							rs.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							rs.setBody(parser.getAttributeValue(null, "ROOMKEY"));
							rs.setPriority(parseInt(parser.getAttributeValue(null, "CLOUDDISK")));
							rs.setTimestamp(TimeUtils.parseTimestamp(parser.getAttributeValue(null,
									"TIMESTAMP")));
							// only the first MFILEFINISH element is read
							stop = true;
						}
					}
				}
			} catch(XmlPullParserException e){

			} catch(IOException e){

			} finally {
				if( reader!=null ) reader.close();
			}
			return rs;
		}
	}
}
