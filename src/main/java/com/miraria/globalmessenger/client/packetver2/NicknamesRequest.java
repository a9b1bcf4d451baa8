/*
 * Asks for nicknames with a NICKNAMES element inside USER and parses the reply into a
 * KeyValueListPacket of key and text pairs. The nested Parser reads from a string or a file. It
 * counts USER elements only after a NICKNAMES start tag and stops at the matching NICKNAMES end
 * tag or at the end of the document. XML and I/O errors are caught and dropped, so the result
 * holds the pairs read before the error.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NicknamesRequest extends XmlMessage {

	/**
	 * Always returns <USER><NICKNAMES/></USER>, since the request carries no parameters.
	 */
	@Override
	public String toXmlBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<USER>");		
		sb.append("<NICKNAMES/>");
		sb.append("</USER>");
		return sb.toString();
	}
	
	public static class Parser implements ResponseParser<KeyValueListPacket> {

		@Override
		public KeyValueListPacket parse(String xml) {
			KeyValueListPacket resp = new KeyValueListPacket();
			Vector<KeyValueListPacket.KeyValueItem> items = new Vector<KeyValueListPacket.KeyValueItem>();
			// The list is attached before parsing, so the packet never has null items. An empty
			// reply gives an empty list, and a failing one keeps the pairs already added.
			resp.setItems(items);
			
			XmlPullParser parser;
			StringReader reader = null;
			
			try {
				reader = new StringReader(xml);
				parser = Xml.newPullParser();
	            parser.setFeature(parser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(reader);
	            boolean finished = false;
	            // Stays false until NICKNAMES opens, so a USER element wrapping the reply is not
	            // taken as a nickname.
	            boolean blockOpened = false;
	            
	            // USER elements count only inside the NICKNAMES block
	            while (!finished) {
	            	int event = parser.next();
	            	if (event == XmlPullParser.START_TAG) {
	            		if ("NICKNAMES".equals(parser.getName())) {
	            			blockOpened = true;
	            		} else if ("USER".equals(parser.getName()) && blockOpened) {
	            			KeyValueListPacket.KeyValueItem item = new KeyValueListPacket.KeyValueItem();
	            			item.setKey(parser.getAttributeValue(null, "KEY"));
	            			// nextText returns the element's text and leaves the parser on the
	            			// USER end tag. For <USER KEY="k1">Ann</USER> this adds key k1 with
	            			// value Ann. A USER element holding child elements makes nextText
	            			// throw, which ends parsing with the pairs read so far.
	            			item.setValue(parser.nextText());
	            			items.add(item);
	            		}
	            	} else if (event == XmlPullParser.END_TAG) {
	            		// Stops at the first NICKNAMES end tag, so any later NICKNAMES block is
	            		// ignored.
	            		if ("NICKNAMES".equals(parser.getName()))
	            			finished = true;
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
		
		/**
		 * Same flow as parse(String), reading from the file. A missing file is caught as an
		 * IOException and returns an empty list. The declared IOException can only come from
		 * closing the reader.
		 */
		@Override
		public KeyValueListPacket parse(File file) throws IOException {
			KeyValueListPacket resp = new KeyValueListPacket();
			Vector<KeyValueListPacket.KeyValueItem> items = new Vector<KeyValueListPacket.KeyValueItem>();
			resp.setItems(items);
			
			XmlPullParser parser;
			FileReader reader = null;
			
			try {
				reader = new FileReader(file);
				parser = Xml.newPullParser();
	            parser.setFeature(parser.FEATURE_PROCESS_NAMESPACES, false);
	            parser.setInput(reader);
	            boolean finished = false;
	            boolean blockOpened = false;
	            
	            // USER elements count only inside the NICKNAMES block
	            while (!finished) {
	            	int event = parser.next();
	            	if (event == XmlPullParser.START_TAG) {
	            		if ("NICKNAMES".equals(parser.getName())) {
	            			blockOpened = true;
	            		} else if ("USER".equals(parser.getName()) && blockOpened) {
	            			KeyValueListPacket.KeyValueItem item = new KeyValueListPacket.KeyValueItem();
	            			item.setKey(parser.getAttributeValue(null, "KEY"));
	            			item.setValue(parser.nextText());
	            			items.add(item);
	            		}
	            	} else if (event == XmlPullParser.END_TAG) {
	            		if ("NICKNAMES".equals(parser.getName()))
	            			finished = true;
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
