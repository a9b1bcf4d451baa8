/*
 * Sends an ALARM request with an empty LIVE element and reads the LIVE reply into an
 * ItemListPacket. The nested Parser stops at the first LIVE start tag and stores its RESULT as the
 * status code. When that code is zero or more, it hands the STATUS attribute to
 * StringListParser.parseRules to build the item list. XML and I/O errors are caught and dropped,
 * leaving the packet as filled so far.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.XmlMessage;
import app.messenger.ContactList;
import app.messenger.StringListParser;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LiveAlarmRequest extends XmlMessage {
	
	{
		this.enabled = true;
	}

	@Override
	public String toXmlBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<ALARM>");
		sb.append("<LIVE>").append("</LIVE>");
		sb.append("</ALARM>");
		return sb.toString();
	}
	
	public static class Parser implements ResponseParser<ItemListPacket> {

		@Override
		public ItemListPacket parse(String xml) {
			ItemListPacket resp = new ItemListPacket();
			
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
	            		if ("LIVE".equals(parser.getName())) {
	            			// RESULT must be present and numeric. Integer.parseInt throws
	            			// NumberFormatException for null or for text such as "ok", and that
	            			// exception is not caught here.
	            			resp.setStatusCode(Integer.parseInt(parser.getAttributeValue(null, "RESULT")));
	            			
	            			// A negative code such as -1 skips STATUS entirely, so no items are
	            			// set on the packet.
	            			if (resp.getStatusCode() >= 0) {
		            			String status = parser.getAttributeValue(null, "STATUS");
		            			Vector<ContactList.Item> list = StringListParser.parseRules(status);
		            			resp.setItems(list);
	            			}
	            			// Only the first LIVE element is read
	            			finished = true;
	            		}
	            	} else if (event == XmlPullParser.END_DOCUMENT) {
	            		// Reached only when the reply has no LIVE element. The status code and
	            		// items then stay at their defaults.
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
		 * IOException. The declared IOException can only come from closing the reader.
		 */
		@Override
		public ItemListPacket parse(File file) throws IOException {
			ItemListPacket resp = new ItemListPacket();
			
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
	            		if ("LIVE".equals(parser.getName())) {
	            			resp.setStatusCode(Integer.parseInt(parser.getAttributeValue(null, "RESULT")));
	            			
	            			if (resp.getStatusCode() >= 0) {
		            			String status = parser.getAttributeValue(null, "STATUS");
		            			Vector<ContactList.Item> list = StringListParser.parseRules(status);
		            			resp.setItems(list);
	            			}
	            			// Only the first LIVE element is read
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
