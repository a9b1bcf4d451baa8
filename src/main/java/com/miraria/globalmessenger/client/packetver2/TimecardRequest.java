/*
 * Sends an ALARM request with a TIMECARD element and reads the reply's TIMECARD STATUS attribute
 * into a SimpleStringPacket. The nested Parser reads from a string or a file and stops at the
 * first TIMECARD start tag. No RESULT code is read. XML and I/O errors are caught and dropped.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TimecardRequest extends XmlMessage {

	/**
	 * Always returns <ALARM><TIMECARD/></ALARM>, since the request carries no parameters.
	 */
	@Override
	public String toXmlBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<ALARM>");		
		sb.append("<TIMECARD/>");
		sb.append("</ALARM>");
		return sb.toString();
	}
	
	public static class Parser implements ResponseParser<SimpleStringPacket> {
		@Override
		public SimpleStringPacket parse(String xml) {
			SimpleStringPacket resp = new SimpleStringPacket();
			
			XmlPullParser parser;
			StringReader reader = null;
			
			try {
				reader = new StringReader(xml);
				parser = Xml.newPullParser();
	            parser.setFeature(parser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(reader);
	            boolean finished = false;
	            
	            while (!finished) {
	            	int event = parser.next();
	            	if (event == XmlPullParser.START_TAG) {
	            		if ("TIMECARD".equals(parser.getName())) {
	            			// An absent STATUS attribute gives null, which is stored as the text
	            			// unchanged.
	            			String status = parser.getAttributeValue(null, "STATUS");
	            			resp.setText(status);
	            			// Only the first TIMECARD element is read
	            			finished = true;
	            		}
	            	} else if (event == XmlPullParser.END_DOCUMENT) {
	            		// Reached only when no TIMECARD element exists, so the packet text is then
	            		// never set.
	            		finished = true;
	            	}
	            }
	            
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			} finally {
				if (reader != null)
					reader.close();
			}
			
			return resp;
		}
		
		/**
		 * Same flow as parse(String), reading from the file. A missing file is caught as an
		 * IOException and an empty packet is returned. The declared IOException can only come from
		 * closing the reader.
		 */
		@Override
		public SimpleStringPacket parse(File file) throws IOException {
			SimpleStringPacket resp = new SimpleStringPacket();
			
			XmlPullParser parser;
			FileReader reader = null;
			
			try {
				reader = new FileReader(file);
				parser = Xml.newPullParser();
	            parser.setFeature(parser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(reader);
	            boolean finished = false;
	            
	            while (!finished) {
	            	int event = parser.next();
	            	if (event == XmlPullParser.START_TAG) {
	            		if ("TIMECARD".equals(parser.getName())) {
	            			String status = parser.getAttributeValue(null, "STATUS");
	            			resp.setText(status);
	            			// Only the first TIMECARD element is read
	            			finished = true;
	            		}
	            	} else if (event == XmlPullParser.END_DOCUMENT) {
	            		finished = true;
	            	}
	            }
	            
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			} finally {
				if (reader != null)
					reader.close();
			}
			
			return resp;
		}
		
	}
}
