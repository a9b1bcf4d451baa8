/*
 * Builds the USERUPDATE request that sends a folder key and a comma-joined list of user keys, and
 * parses the server's USERUPDATE reply into a FolderUpdateResponse. toXmlBody writes one
 * USERUPDATE element inside USER. The nested Parser reads only the first USERUPDATE element of the
 * reply, from a string or a file, and takes its RESULT, FOLDERKEY, USERKEY and GROUPKEY
 * attributes. Both parse methods use splitKeys to turn comma lists back into vectors. Both return
 * whatever they filled in before an XML or I/O error, since those errors are caught and dropped.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Vector;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FolderUpdateRequest extends XmlMessage {

	private String folderKey;
	/**
	 * May be null; toXmlBody then writes an empty USERKEY value.
	 */
	private ArrayList<String> userKeys;
	
	public FolderUpdateRequest(String folderKey, ArrayList<String> userKeys) {
		this.folderKey = folderKey;
		this.userKeys = userKeys;
	}
	
	/**
	 * For folderKey "f1" and keys ["u1","u2"] this yields <USER><USERUPDATE FOLDERKEY="f1"
	 * USERKEY="u1,u2," GROUPKEY=""></USERUPDATE></USER>. A null folderKey is written as the text
	 * null.
	 */
	@Override
	public String toXmlBody() {
		StringBuilder sb = new StringBuilder();
		sb.append("<USER>");
		
		sb.append("<USERUPDATE ");
		sb.append("FOLDERKEY=").append("\"").append(folderKey).append("\" ");
		
		sb.append("USERKEY=").append("\"");
		// Each key gets a trailing comma, so a non-empty list always ends with one. splitKeys on
		// the reply side drops the resulting empty segment.
		StringBuilder sb2 = new StringBuilder();
		if (userKeys != null) {
			for (String key : userKeys) {
				sb2.append(key);
				sb2.append(",");
			}
			sb.append(sb2);
		}
		sb.append("\" ");
		
		// GROUPKEY is always sent empty
		sb.append("GROUPKEY=").append("\"");
		
		// Closes the empty GROUPKEY value and the start tag in one step.
		sb.append("\">");
		sb.append("</USERUPDATE>");
		
		sb.append("</USER>");
		return sb.toString();
	}
	
	public static class Parser implements ResponseParser<FolderUpdateResponse> {

		/**
		 * Splits on commas and keeps only non-empty parts, so "u1,,u2," gives [u1, u2] and ""
		 * gives an empty vector. A null input throws NullPointerException, which the parse methods
		 * do not catch, so a reply missing USERKEY or GROUPKEY ends parse with that exception.
		 */
		private Vector<String> splitKeys(String in) {
			Vector<String> out = new Vector<String>();
			
			String[] arr = in.split(",");
			if (arr.length > 0) {
				for (int i = 0; i < arr.length; i++) {
					if (!TextUtils.isEmpty(arr[i]))
						out.add(arr[i]);
				}
			}
			return out;
		}
		
		/**
		 * Pulls events until the first USERUPDATE start tag or the end of the document. With no
		 * USERUPDATE element the response keeps its default fields. A missing or empty RESULT
		 * becomes status 0; a non-numeric one throws NumberFormatException out of this method.
		 */
		@Override
		public FolderUpdateResponse parse(String xml) {
			FolderUpdateResponse resp = new FolderUpdateResponse();
			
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
	            		if ("USERUPDATE".equals(parser.getName())) {
	            			String status = parser.getAttributeValue(null, "RESULT");
	            			if (TextUtils.isEmpty(status))
	            				resp.setStatusCode(0);
	            			else
	            				resp.setStatusCode(Integer.parseInt(status));
	            			
	            			resp.setFolderKey(parser.getAttributeValue(null, "FOLDERKEY"));
	            			String userKey = parser.getAttributeValue(null, "USERKEY");
	            			resp.setUserKeys(splitKeys(userKey));
	            			String groupKey = parser.getAttributeValue(null, "GROUPKEY");
	            			resp.setGroupKeys(splitKeys(groupKey));
	            			// Only the first USERUPDATE element is read
	            			finished = true;
	            		}
	            	} else if (event == XmlPullParser.END_DOCUMENT) {
	            		// Stops on a reply with no USERUPDATE element, leaving resp as
	            		// constructed.
	            		finished = true;
	            	}
	            }
	            
			} catch (XmlPullParserException e) {
				
			} catch (IOException e) {
				
			} finally {
				// Runs on success and on every caught or thrown error, so the reader is closed in
				// each case.
				if (reader != null)
					reader.close();
			}
			
			return resp;
		}
		
		/**
		 * Same flow as parse(String), reading from the file. The FileReader is opened inside the
		 * try, so a missing file is caught as an IOException and an empty response is returned.
		 * The declared IOException can only come from closing the reader.
		 */
		@Override
		public FolderUpdateResponse parse(File file) throws IOException {
			FolderUpdateResponse resp = new FolderUpdateResponse();
			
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
	            		if ("USERUPDATE".equals(parser.getName())) {
	            			String status = parser.getAttributeValue(null, "RESULT");
	            			if (TextUtils.isEmpty(status))
	            				resp.setStatusCode(0);
	            			else
	            				resp.setStatusCode(Integer.parseInt(status));
	            			
	            			resp.setFolderKey(parser.getAttributeValue(null, "FOLDERKEY"));
	            			String userKey = parser.getAttributeValue(null, "USERKEY");
	            			resp.setUserKeys(splitKeys(userKey));
	            			String groupKey = parser.getAttributeValue(null, "GROUPKEY");
	            			resp.setGroupKeys(splitKeys(groupKey));
	            			// Only the first USERUPDATE element is read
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
