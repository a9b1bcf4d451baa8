/*
 * Describes one file transfer's state as an MFILESENDING element inside FILE, and reads such an
 * element back into an AttachmentInfo. The state covers status, number, cloud-disk flag, keys,
 * type, path, bytes sent, size, name, receiver, time, IP, port and a thumbnail. The constructor
 * only stores its fifteen arguments, and toXmlBody writes them out as attributes plus a THUMBNAIL
 * child. FileSendingParser walks the text with a pull parser, taking attributes from MFILESENDING
 * and bytes from THUMBNAIL, and stops at the closing FILE tag or at the end of the document. XML
 * and I/O errors are swallowed and the partly filled AttachmentInfo is returned.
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

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.TimeUtils;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileSendingPacket extends XmlMessage {
	private String status;
	private String number;
	private int    cloudDisk;
	private String fileKey;
	private String roomKey;
	private String fileType;
	private String path;
	private long sent;
	private long size;
	private String name;
	private String recver;
	private long time;
	private String ip;
	private String port;
	private String thumbnail;

	public FileSendingPacket(String status, String number, int cloudDisk,
							 String fileKey, String roomKey, String fileType,
							 String path, long sent, long size, String name,
							 String recver, long time, String ip, String port,
							 String thumbnail ) {
		this.status = status;
		this.number = number;
		this.cloudDisk = cloudDisk;
		this.fileKey = fileKey;
		this.roomKey = roomKey;
		this.fileType = fileType;
		this.path = path;
		this.sent = sent;
		this.size = size;
		this.name = name;
		this.recver = recver;
		this.time = time;
		this.ip = ip;
		this.port = port;
		this.thumbnail = thumbnail;
	}

	@Override
	public String toXmlBody() {
		// Text fields go through xmlText, so a null one is written as the text "null"; cloudDisk,
		// sent, size and time are numbers and are concatenated without escaping. The thumbnail is
		// written as element content, not as an attribute.
		return ""
		+"<FILE>"
		+"<MFILESENDING STATUS=\"" + xmlText(status) + "\" NUMBER=\"" + xmlText(number)
		+ "\" CLOUDDISK=\"" + cloudDisk + "\" FILEKEY=\"" + xmlText(fileKey) + "\" ROOMKEY=\"" + xmlText(roomKey)
		+ "\" FILETYPE=\"" + xmlText(fileType) + "\" PATH=\"" + xmlText(path) + "\" SENT=\"" + sent
		+ "\" SIZE=\"" + size + "\" NAME=\"" + xmlText(name) + "\" RECVER=\"" + xmlText(recver)
		+ "\" TIME=\"" + time + "\" IP=\"" + xmlText(ip) + "\" PORT=\"" + xmlText(port) + "\">"
		+"<THUMBNAIL>" + xmlText(thumbnail) + "</THUMBNAIL>"
		+"</MFILESENDING>"
		+ "</FILE>";
	}

	/**
	 * String.valueOf runs first so that escapeHtml always receives a non-null string.
	 */
	private String xmlText(String value) {
		return escapeHtml(String.valueOf(value));
	}

	public static class FileSendingParser implements ResponseParser<AttachmentInfo> {
		/**
		 * Null, empty or non-numeric text gives 0, so a missing CLOUDDISK leaves the flags at 0.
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
		public AttachmentInfo parse(String body) {
			StringReader reader= null;
			AttachmentInfo msg=new AttachmentInfo();
			try{
				reader=new StringReader(body);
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
						// Each MFILESENDING start tag sets the fields again, so if one FILE
						// element holds two of them, the later one wins.
						if( "MFILESENDING".equals(tag) ) {
							// Attributes go into AttachmentInfo fields with other names: FILETYPE
							// becomes the id, IP the type, NAME the code, NUMBER the owner,
							// ROOMKEY the nickname, STATUS the label, TIME the length and
							// CLOUDDISK the flags.
							msg.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							msg.setId(parser.getAttributeValue(null, "FILETYPE"));
							msg.setType(parser.getAttributeValue(null,"IP"));
							String value;
							try {
								// A NAME that is not valid URL encoding makes decode throw
								// IllegalArgumentException, and the raw attribute is kept instead.
								// A missing NAME leaves the value null.
								value = parser.getAttributeValue(null,"NAME") == null ? null : URLDecoder.decode(parser.getAttributeValue(null,"NAME"),"utf-8");
							}
							catch(UnsupportedEncodingException | IllegalArgumentException e) {
								value = parser.getAttributeValue(null,"NAME");
							}
							msg.setCode(value);
							msg.setOwner(parser.getAttributeValue(null, "NUMBER"));
							msg.setPath(parser.getAttributeValue(null, "PATH"));
							msg.setPort(parser.getAttributeValue(null, "PORT"));
							msg.setNickname(parser.getAttributeValue(null, "ROOMKEY"));
							// Both values start at 0 and SENT is parsed first. A bad or missing
							// SENT (Long.parseLong throws on null) skips SIZE and leaves both at
							// 0. SENT="1024" with an empty SIZE gives offset 1024 and time 0.
							long time = 0, offset = 0;
							try {
								offset = Long.parseLong(parser.getAttributeValue(null, "SENT"));
								time = Long.parseLong(parser.getAttributeValue(null, "SIZE"));
							} catch(Exception ex) {
							}
							// The parsed SIZE is stored as createdAt and SENT as sent.
							msg.setCreatedAt(time);
							msg.setSent(offset);
							msg.setLabel(parser.getAttributeValue(null, "STATUS"));
							msg.setLength(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
							msg.setFlags(parseInt(parser.getAttributeValue(null, "CLOUDDISK")));
						}else if( "THUMBNAIL".equals(tag) ) {
							// nextText returns the element's text and moves the parser to its end
							// tag. A THUMBNAIL that holds child elements throws
							// XmlPullParserException, which ends parsing and keeps the fields read
							// so far.
							String thumbnail = parser.nextText();
							// An empty THUMBNAIL sets a null payload instead of decoding an empty
							// string.
							if( TextUtils.isEmpty(thumbnail) ) {
								msg.setPayload(null);
							} else {
								byte[] buffer = HangulViewUtils.decodeBytes(thumbnail);
								msg.setPayload(buffer);
							}
						}
					} else if( event==XmlPullParser.END_TAG ) {
						// Stopping at the FILE end tag means anything after the first FILE element
						// is not read.
						if( "FILE".equals(parser.getName()) ) {
							stop = true;
						}
					}
				}
			}
			catch(XmlPullParserException e){
				
			}
			catch(IOException ex){
				
			}
			finally{
				if( reader!=null ) reader.close();
				
			}
			return msg;
		}

		@Override
		public AttachmentInfo parse(File in) throws IOException {
			FileReader reader = null;
			AttachmentInfo msg= new AttachmentInfo();;
			try{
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
						if( "MFILESENDING".equals(tag) ) {
							msg.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
							msg.setId(parser.getAttributeValue(null, "FILETYPE"));
							msg.setType(parser.getAttributeValue(null,"IP"));
							String value;
							try {
								value = parser.getAttributeValue(null,"NAME") == null ? null : URLDecoder.decode(parser.getAttributeValue(null,"NAME"),"utf-8");
							}
							catch(UnsupportedEncodingException | IllegalArgumentException e) {
								value = parser.getAttributeValue(null,"NAME");
							}
							msg.setCode(value);
							msg.setOwner(parser.getAttributeValue(null, "NUMBER"));
							msg.setPath(parser.getAttributeValue(null, "PATH"));
							msg.setPort(parser.getAttributeValue(null, "PORT"));
							msg.setNickname(parser.getAttributeValue(null, "ROOMKEY"));
							long time = 0, offset = 0;
							try {
								offset = Long.parseLong(parser.getAttributeValue(null, "SENT"));
								time = Long.parseLong(parser.getAttributeValue(null, "SIZE"));
							} catch(Exception ex) {
							}
							msg.setCreatedAt(time);
							msg.setSent(offset);
							msg.setLabel(parser.getAttributeValue(null, "STATUS"));
							msg.setLength(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
							msg.setFlags(parseInt(parser.getAttributeValue(null, "CLOUDDISK")));
						}else if( "THUMBNAIL".equals(tag) ) {
							String thumbnail = parser.nextText();
							if( TextUtils.isEmpty(thumbnail) ) {
								msg.setPayload(null);
							} else {
								byte[] buffer = HangulViewUtils.decodeBytes(thumbnail);
								msg.setPayload(buffer);
							}
						}
					} else if( event==XmlPullParser.END_TAG ) {
						if( "FILE".equals(parser.getName()) ) {
							stop = true;
						}
					}
				}
			}
			catch(XmlPullParserException e){
				
			}
			catch(IOException ex){
				
			}
			finally{
				if( reader!=null ) reader.close();
				
			}
			return msg;
		}

	}
}
