/*
 * Builds the XML body of a file-send request and reads the server's reply to it. toXmlBody first
 * calls generateThumbnail, which turns an IMAGE or VIDEO file into a Base64 JPEG string. It writes
 * that string in a THUMBNAIL element, followed by an MFILEREQ element carrying the size, name,
 * path, room key, type, recipients and, when positive, the recording time. FileResponseParser
 * reads the first MFILERES element of a reply, from a string or a file, into a RecordPacket. It
 * stops at that element or at the end of the document.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.List;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.ImageHelper;
import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileSendRequest extends XmlMessage {
	
	public static class FileResponseParser implements ResponseParser<RecordPacket> {
		
		/**
		 * Returns -1 for null, empty or unparsable text, so "1500" gives 1500 and "abc" gives -1.
		 * It is used for RECORDINGTIME, so a missing value comes out as -1 rather than 0.
		 */
		private long parseLongOrMinusOne(String text) {
			try {
				if (TextUtils.isEmpty(text))
					return -1;
				return Long.parseLong(text);
			} catch (Exception e) {	}
			return -1;
		}
		
		/**
		 * Pulls events until the first MFILERES start tag or the end of the document, passing over
		 * all other elements. XML and I/O errors are swallowed, so a malformed reply still returns
		 * a RecordPacket holding whatever was set before the error.
		 */
		@Override
		public RecordPacket parse(String xmlMessage) {
			RecordPacket packet = new RecordPacket();
			boolean endDocument = false;
			
			StringReader reader = null;
			
			try {
				reader = new StringReader(xmlMessage);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(reader);
				
				while (!endDocument) {
					int eventType = parser.next();
					switch (eventType) {
					
					case XmlPullParser.START_TAG:
						// Attributes land in RecordPacket fields whose names differ from the wire
						// names: FILEKEY goes to code, ROOMKEY to title, FILETYPE to owner, NUMBER
						// to url, RECORDINGTIME to version, IP to detail, and TIME, parsed by
						// TimeUtils, to total.
						if ("MFILERES".equals(parser.getName())) {
							String value = parser.getAttributeValue(null, "RESULT");
							// A missing or empty RESULT is read as status 0.
							if (TextUtils.isEmpty(value))
								packet.setStatusCode(0);
							else
								packet.setStatusCode(Integer.parseInt(value));
							packet.setCode(parser.getAttributeValue(null, "FILEKEY"));
							packet.setTitle(parser.getAttributeValue(null, "ROOMKEY"));
							
							String fileSizeVal = parser.getAttributeValue(null, "SIZE");
							packet.setSize(Long.parseLong(fileSizeVal));
							
							String fileName;
							// NAME arrives URL-encoded as UTF-8, so "a%20b.txt" becomes "a b.txt"
							// and a '+' becomes a space. If the text holds a malformed escape, the
							// raw attribute is kept instead.
							try {
								String temp = parser.getAttributeValue(null, "NAME");
								fileName = URLDecoder.decode(temp, "utf-8");	
							} catch (UnsupportedEncodingException e) {
								fileName = parser.getAttributeValue(null, "NAME");
							} catch (IllegalArgumentException e) {
								fileName = parser.getAttributeValue(null, "NAME");
							}
							packet.setFileName(fileName);
							
							packet.setPath(parser.getAttributeValue(null, "PATH"));
							packet.setOwner(parser.getAttributeValue(null, "FILETYPE"));
							
							String number = parser.getAttributeValue(null, "NUMBER");
							// An absent or empty NUMBER is stored as "" rather than null.
							if (TextUtils.isEmpty(number))
								number = "";
							packet.setUrl(number);
							
							packet.setVersion(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							
							packet.setDetail(parser.getAttributeValue(null, "IP"));
							packet.setPort(parser.getAttributeValue(null, "PORT"));
							
							packet.setTotal(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
							// only the first MFILERES element is read
							endDocument = true;
						}
						break;
						
					case XmlPullParser.END_DOCUMENT:
						endDocument = true;
						break;
						
					}
				}
			} catch (XmlPullParserException unexpected) {
			} catch (IOException unexpected2) {
			} finally {
				// StringReader.close declares no checked exception, so this finally block adds no
				// exception of its own.
				if (reader != null)
					reader.close();
			}
			
			return packet;
		}
		
		/**
		 * Uses the same element-to-field mapping as parse(String), but reads through a FileReader,
		 * which decodes with the platform default charset. A missing file or a parse failure
		 * inside the try is swallowed as in the string case, so the declared IOException can come
		 * only from closing the reader.
		 */
		@Override
		public RecordPacket parse(File xmlFile) throws IOException {
			RecordPacket packet = new RecordPacket();
			boolean endDocument = false;
			
			FileReader fileReader = null;
			
			try {
				fileReader = new FileReader(xmlFile);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileReader);
				
				while (!endDocument) {
					int eventType = parser.next();
					switch(eventType) {
					
					case XmlPullParser.START_TAG:
						if ("MFILERES".equals(parser.getName())) {
							String value = parser.getAttributeValue(null, "RESULT");
							if (TextUtils.isEmpty(value))
								packet.setStatusCode(0);
							else
								packet.setStatusCode(Integer.parseInt(value));
							packet.setCode(parser.getAttributeValue(null, "FILEKEY"));
							packet.setTitle(parser.getAttributeValue(null, "ROOMKEY"));
							
							String fileSizeVal = parser.getAttributeValue(null, "SIZE");
							packet.setSize(Long.parseLong(fileSizeVal));
							
							String fileName;
							try {
								String temp = parser.getAttributeValue(null, "NAME");
								fileName = URLDecoder.decode(temp, "utf-8");	
							} catch (UnsupportedEncodingException e) {
								fileName = parser.getAttributeValue(null, "NAME");
							} catch (IllegalArgumentException e) {
								fileName = parser.getAttributeValue(null, "NAME");
							}
							packet.setFileName(fileName);
							
							packet.setPath(parser.getAttributeValue(null, "PATH"));
							packet.setOwner(parser.getAttributeValue(null, "FILETYPE"));
							
							String number = parser.getAttributeValue(null, "NUMBER");
							if (TextUtils.isEmpty(number))
								number = "";
							packet.setUrl(number);
							
							packet.setVersion(parseLongOrMinusOne(parser.getAttributeValue(null, "RECORDINGTIME")));
							
							packet.setDetail(parser.getAttributeValue(null, "IP"));
							packet.setPort(parser.getAttributeValue(null, "PORT"));
							
							packet.setTotal(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
							// only the first MFILERES element is read
							endDocument = true;
						}
						break;
						
					case XmlPullParser.END_DOCUMENT:
						endDocument = true;
						break;
						
					}
				}
				
			} catch (XmlPullParserException unexpected) {
			} catch (IOException unexpected2) {
			} finally {
				if (fileReader != null)
					fileReader.close();
			}
			
			return packet;
		}
		
	}
	
	/**
	 * Fallback edge length in pixels for image thumbnails, used when the Context has already been
	 * collected.
	 */
	private static final int IMAGE_SIZE = 250;
	/**
	 * Held weakly so a pending request does not keep its Context alive; it is read only to pick
	 * the thumbnail size.
	 */
	private WeakReference<Context> contextRef;
	private long fileSize;
	private String fileName;
	private String filePath;
	private String roomKey;
	private String fileType;
	/**
	 * Joined into RECVER by toXmlBody, so it must be non-null by the time that runs.
	 */
	List<String> recipients;
	/**
	 * Milliseconds; written as RECORDINGTIME only when greater than zero.
	 */
	private long recordingTime;
	
	public FileSendRequest(Context context, long fileSize_, String fileName_, String filePath_, String roomKey_, String fileType_, List<String> recipients_, long recordingTimeInMs) {
		super();
		this.contextRef = new WeakReference<Context>(context);
		this.fileSize = fileSize_;
		this.fileName = fileName_;
		this.filePath = filePath_;
		this.roomKey = roomKey_;
		this.fileType = fileType_;
		this.recipients = recipients_;
		this.recordingTime = recordingTimeInMs;
	}
	
	/**
	 * Returns a Base64 JPEG at quality 50 for IMAGE and VIDEO files, and "" for any other type or
	 * when decoding or compression yields nothing. Images are scaled within a square whose side
	 * comes from ImageHelper.getChatPreviewWidth, or is 250 when the Context is gone; videos use
	 * the platform's MICRO_KIND frame. Base64.DEFAULT inserts line breaks, and those end up inside
	 * the THUMBNAIL element.
	 */
	private String generateThumbnail() {
		Bitmap scaledImage = null;
		if (fileType.equals("IMAGE")) {
			int imageSize = IMAGE_SIZE;
			if (contextRef.get() != null)
				imageSize = ImageHelper.getChatPreviewWidth(contextRef.get());
			scaledImage = BitmapUtils.decodeScaledRotatedFile(filePath, imageSize, imageSize);
			if (scaledImage != null) {
				byte[] imageJpegBytes = BitmapUtils.compressToJpegBytes(scaledImage, 50);
				if (imageJpegBytes != null) {
					return Base64.encodeToString(imageJpegBytes, Base64.DEFAULT);
				} else {
					scaledImage.recycle();
					return "";
				}
			}
		} else if (fileType.equals("VIDEO")) {
			scaledImage = ThumbnailUtils.createVideoThumbnail(filePath, Thumbnails.MICRO_KIND);
			if (scaledImage != null) {
				byte[] imageJpegBytes = BitmapUtils.compressToJpegBytes(scaledImage, 50);
				if (imageJpegBytes != null) {
					return Base64.encodeToString(imageJpegBytes, Base64.DEFAULT);
				} else {
					scaledImage.recycle();
					return "";
				}
			}
		}
		return "";
		
	}

	@Override
	public String toXmlBody() {
		// The thumbnail is made on every call, so each build of the body reads and decodes the
		// media file again.
		String thumbnailImage = generateThumbnail();
		
		StringBuilder xmlBuffer = new StringBuilder("<FILE>");
		xmlBuffer.append("<THUMBNAIL>");
		xmlBuffer.append(thumbnailImage);
		xmlBuffer.append("</THUMBNAIL>");
		xmlBuffer.append("<MFILEREQ SIZE=\"");
		xmlBuffer.append(fileSize);
		xmlBuffer.append("\" ");
		xmlBuffer.append("NAME=\"");
		// The file name and path are escaped; room key and type are written as given.
		xmlBuffer.append(escapeHtml(fileName));
		xmlBuffer.append("\" ");
		xmlBuffer.append("PATH=\"");
		xmlBuffer.append(escapeHtml(filePath));
		xmlBuffer.append("\" ");
		xmlBuffer.append("ROOMKEY=\"");
		xmlBuffer.append(roomKey);
		xmlBuffer.append("\" ");
		xmlBuffer.append("FILETYPE=\"");
		xmlBuffer.append(fileType);
		xmlBuffer.append("\" ");
		xmlBuffer.append("RECVER=\"");
		// Each recipient is followed by a bar, so ["a","b"] gives RECVER="a|b|" and an empty list
		// gives RECVER="".
		for (String recipient : recipients) {
			xmlBuffer.append(recipient);
			xmlBuffer.append("|");
		}
		xmlBuffer.append("\"");
		if (recordingTime > 0L) {
			xmlBuffer.append(" RECORDINGTIME=\"");
			xmlBuffer.append(recordingTime);
			xmlBuffer.append("\"");
		}
		// MFILEREQ has no child content and is closed straight after its attributes, and FILE
		// closes after it.
		xmlBuffer.append("></MFILEREQ></FILE>");
		
		return xmlBuffer.toString();
	}
	
}
