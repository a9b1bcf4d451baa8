/*
 * Sends a CJ_HELPCALL request carrying a group key and turns the reply into a ContactListPacket of
 * RosterUser entries. toXmlBody writes the request inside a USER element. The nested Parser reads
 * every USER start tag in the reply, from a string or a file, and keeps those that have a
 * non-empty USERKEY. XML and I/O errors are caught and dropped, so callers get the users read up
 * to that point.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import com.miraria.globalmessenger.provider.RosterUser;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class HelpCallRequest extends XmlMessage {

	private String groupKey;
	
	public HelpCallRequest(String groupKey) {
		this.groupKey = groupKey;
	}
	
	/**
	 * For groupKey "g7" this returns <USER><CJ_HELPCALL MYGROUPKEY="g7"></CJ_HELPCALL></USER>. A
	 * null groupKey is written as the text null.
	 */
	@Override
	public String toXmlBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<USER><CJ_HELPCALL ");
		sb.append("MYGROUPKEY=\"").append(groupKey).append("\"");
		sb.append("></CJ_HELPCALL></USER>");
		return sb.toString();
	}
	
	/**
	 * Reads the whole document and stops only at END_DOCUMENT, unlike the parsers here that stop
	 * at their first matching element.
	 */
	public static class Parser implements ResponseParser<ContactListPacket> {

		@Override
		public ContactListPacket parse(String xml) {
			ContactListPacket resp = new ContactListPacket();
			Vector<RosterUser> users = new Vector<RosterUser>();
			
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
	            		// A USER element counts at any depth, including an outer wrapper. One
	            		// without a USERKEY is dropped at the check below, so a bare <USER> root
	            		// adds nothing.
	            		if ("USER".equals(parser.getName())) {
	            			RosterUser user = new RosterUser();
	            			// ORDER_TYPE, TYPE and USERKEY are copied as given. Absent attributes
	            			// come back null from the parser.
	            			user.setPlaceholderValue(parser.getAttributeValue(null, "ORDER_TYPE"));
	            			user.setUserType(parser.getAttributeValue(null, "TYPE"));
	            			user.setUserKey(parser.getAttributeValue(null, "USERKEY"));
	            			if (!TextUtils.isEmpty(user.getUserKey()))
	            				users.add(user);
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
			
			// Set after the loop, also after a caught error, so the list holds every user read
			// before it.
			resp.setItems(users);
			return resp;
		}
		
		/**
		 * Same flow as parse(String), reading from the file. A missing file is caught as an
		 * IOException and yields an empty list. The declared IOException can only come from
		 * closing the reader.
		 */
		@Override
		public ContactListPacket parse(File file) throws IOException {
			ContactListPacket resp = new ContactListPacket();
			Vector<RosterUser> users = new Vector<RosterUser>();
			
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
	            		if ("USER".equals(parser.getName())) {
	            			RosterUser user = new RosterUser();
	            			user.setPlaceholderValue(parser.getAttributeValue(null, "ORDER_TYPE"));
	            			user.setUserType(parser.getAttributeValue(null, "TYPE"));
	            			user.setUserKey(parser.getAttributeValue(null, "USERKEY"));
	            			if (!TextUtils.isEmpty(user.getUserKey()))
	            				users.add(user);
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
			
			resp.setItems(users);
			return resp;
		}
	}
}
