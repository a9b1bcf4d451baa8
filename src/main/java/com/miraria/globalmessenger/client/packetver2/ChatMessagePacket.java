/*
 * Builds an outgoing CHAT message and reads a CHAT reply into a RoomInfoPacket. toXmlBody writes
 * the room, client, user and emoticon keys as MSG attributes, with the message, passed through
 * escapeHtml, as the element body. The nested parser has a String form and a File form. Each pulls
 * events until the first MSG start tag, copies its attributes, splits the FAILED list with
 * splitList, reads the element text as the title, and stops. The String form turns errors into
 * IllegalArgumentException and the File form into IOException, and both close the reader first.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Vector;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatMessagePacket extends XmlMessage {

	
	private String roomKey;
	private String clientKey;
	private String userKey;
	private String emoticon;
	private String message;
	
	public ChatMessagePacket(String roomKey, String clientKey, String userKey, String emoticon, String msg) {
		this.roomKey = roomKey;
		this.userKey = userKey;
		this.message = msg;
		this.clientKey = clientKey;
		this.emoticon = emoticon;
	}
	
	@Override
	public String toXmlBody() {
		
		StringBuilder xml;
	    xml = new StringBuilder();
	    // For example, room "r1", client "c1", user "u1" and emoticon "e" give <CHAT><MSG
	    // ROOMKEY="r1" CLIENTKEY="c1" USERKEY="u1" EMOTICON="e">, followed by escapeHtml of the
	    // message and </MSG></CHAT>. Only the body goes through escapeHtml, and the attribute
	    // values are appended as given.
	    xml.append("<CHAT><MSG ROOMKEY=\"");
	    xml.append(this.roomKey);
	    xml.append("\" CLIENTKEY=\"");
	    xml.append(this.clientKey);
	    xml.append("\" USERKEY=\"");
	    xml.append(this.userKey);
	    xml.append("\" EMOTICON=\"");
	    xml.append(this.emoticon);
	    xml.append("\">");
	    xml.append(this.escapeHtml(this.message));
	    xml.append("</MSG></CHAT>");
	    return xml.toString();
	}
	

	
	public static class ChatMessageParser implements ResponseParser<RoomInfoPacket> {

		/**
		 * Splits a colon-separated value. "a:b:c" gives [a, b, c], and "a:b:" gives [a, b] because
		 * String.split drops trailing empty parts. A null or empty value gives an empty list, as
		 * does any value whose first part is empty, such as ":a".
		 */
		private Vector<String> splitList(String value) {
			Vector list = new Vector();
			if(value != null) {
				String[] array = value.split(":");
				if(array.length <= 0 || array[0].equals("")) {
					
				} else {
					Collections.addAll(list, array);
				}
			}
			return list;
		}
		
		 @Override
		 public RoomInfoPacket parse(String xml) {
			 RoomInfoPacket info = new RoomInfoPacket();
			 StringReader reader = null;
			 boolean done = false;
			 try {
				 reader = new StringReader(xml);
				 XmlPullParser pullParser = Xml.newPullParser();
				 pullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
				 pullParser.setInput(reader);
				 // The loop stops at the first MSG start tag or at END_DOCUMENT, so only one
				 // message is read per reply.
				 while(true) {
					 if(done) {
						 break;
					 }
					 int evtType = pullParser.next();
					 if(evtType==XmlPullParser.START_TAG) {
						 if("MSG".equals(pullParser.getName())) {
							 info.setRoomId(pullParser.getAttributeValue(null, "ROOMKEY"));
							 info.setRoomKey(pullParser.getAttributeValue(null, "USERKEY"));
							 info.setNumber(pullParser.getAttributeValue(null, "NUMBER"));
							 long time = TimeUtils.parseTimestamp(pullParser.getAttributeValue(null, "TIME"));
							 info.setTimestamp(time);
							 info.setMemberIds(this.splitList(pullParser.getAttributeValue(null, "FAILED")));
							 info.setMessage(pullParser.getAttributeValue(null, "CLIENTKEY"));
							 info.setEmoticon(pullParser.getAttributeValue(null, "EMOTICON"));
							 // nextText returns the MSG body, or "" for an empty element. A child
							 // element inside MSG makes it throw XmlPullParserException, which
							 // takes the error path below.
							 String text = pullParser.nextText();
							 info.setTitle(text);
							 // only the first MSG element is read
							 done = true;
						 }
					 } else if(evtType == XmlPullParser.END_DOCUMENT) {
						 done = true;
					 }
				 }
			 } catch(XmlPullParserException exp) {
				// An XML or IO error closes the reader and is thrown on, as in the file form; the
				// fields already set are not handed on as a read reply.
				if(reader != null) {
					reader.close();
				}
				throw new IllegalArgumentException("Malformed chat message XML", exp);
			 } catch(IOException e) {
				 if(reader != null) {
					 reader.close();
				 }
				 throw new IllegalArgumentException("Unreadable chat message XML", e);
			 } catch(Throwable ex) {
				 if(reader != null) {
					 reader.close();
				 }
				 throw ex;
			 }
			 // This point is reached only when the loop ends normally, so reader is set here.
			 reader.close();
			 return info;
		 }

		 @Override
		 public RoomInfoPacket parse(File xml) throws IOException {
			 RoomInfoPacket info = new RoomInfoPacket();
			 FileReader reader = null;
			 boolean done = false;
			 try {
				 reader = new FileReader(xml);
				 XmlPullParser pullParser = Xml.newPullParser();
				 pullParser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
				 pullParser.setInput(reader);
				 while(true) {
					 if(done) {
						 break;
					 }
					 int evtType = pullParser.next();
					 if(evtType==XmlPullParser.START_TAG) {
						 if("MSG".equals(pullParser.getName())) {
							 info.setRoomId(pullParser.getAttributeValue(null, "ROOMKEY"));
							 info.setRoomKey(pullParser.getAttributeValue(null, "USERKEY"));
							 info.setNumber(pullParser.getAttributeValue(null, "NUMBER"));
							 long time = TimeUtils.parseTimestamp(pullParser.getAttributeValue(null, "TIME"));
							 info.setTimestamp(time);
							 info.setMemberIds(this.splitList(pullParser.getAttributeValue(null, "FAILED")));
							 info.setMessage(pullParser.getAttributeValue(null, "CLIENTKEY"));
							 info.setEmoticon(pullParser.getAttributeValue(null, "EMOTICON"));
							 String text = pullParser.nextText();
							 info.setTitle(text);
							 // only the first MSG element is read
							 done = true;
						 }
					 } else if(evtType == XmlPullParser.END_DOCUMENT) {
						 done = true;
					 }
				 }
			 } catch(XmlPullParserException exp) {
				if(reader != null) {
					reader.close();
				}
				throw new IOException(exp);
			 } catch(IOException e) {
				 if(reader != null) {
					 reader.close();
				 }
				 throw e;
			 } catch(Throwable ex) {
				 if(reader != null) {
					 reader.close();
				 }
				 throw ex;
			 }
			 reader.close();
			 return info;
		 }
		 
	}
}
