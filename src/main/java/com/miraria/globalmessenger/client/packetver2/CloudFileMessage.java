/*
 * Builds the outgoing CLOUD request that announces a shared file, and reads the server's CLOUD
 * reply into a MessageDetailPacket. The constructor captures every value, and toXmlBody writes
 * them as a THUMBNAIL element followed by an MFILECLOUD element whose attributes carry the rest.
 * CloudFileParser reads a reply from either a string or a file with the same pull loop. MFILECLOUD
 * attributes map onto packet fields, THUMBNAIL text is decoded into attachment bytes, and reading
 * stops at the closing CLOUD tag or at the end of input. Parse errors are swallowed, so a caller
 * gets a packet back that may be only partly filled.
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
import java.util.List;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CloudFileMessage extends XmlMessage {

	private long fileSize;
	private String fileName;
	private String roomKey;
	private String fileType;
	private String thumbnail;
	private String url;
	private String sender;
	/**
	 * Must be non-null by the time toXmlBody runs, because its loop iterates the list; a null
	 * throws NullPointerException. An empty list produces RECVER="".
	 */
	List<String> receivers;

	public CloudFileMessage(String roomKey, long fileSize, String fileName, String url, String fileType, String thumbnail, String sender, List<String> receivers) {
		this.fileSize = fileSize;
		this.fileName = fileName;
		this.roomKey = roomKey;
		this.fileType = fileType;
		this.receivers = receivers;
		this.thumbnail = thumbnail;
		this.url = url;
		this.sender = sender;
	}

	@Override
	public String toXmlBody() {
		// Only fileName and url pass through escapeHtml. Room key, file type, sender and receivers
		// are written as given, and a null among them appears as the text "null", which is how
		// StringBuilder.append treats a null String. A null or empty thumbnail yields an empty
		// THUMBNAIL element.
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<CLOUD>");
		xmlBuilder.append("<THUMBNAIL>");
		xmlBuilder.append(TextUtils.isEmpty(thumbnail) ? "" : thumbnail);
		xmlBuilder.append("</THUMBNAIL>");
		xmlBuilder.append("<MFILECLOUD SIZE=\"");
		xmlBuilder.append(fileSize);
		xmlBuilder.append("\" ");
		xmlBuilder.append("NAME=\"");
		xmlBuilder.append(escapeHtml(fileName));
		xmlBuilder.append("\" ");
		xmlBuilder.append("URL=\"");
		xmlBuilder.append(escapeHtml(url));
		xmlBuilder.append("\" ");
		xmlBuilder.append("ROOMKEY=\"");
		xmlBuilder.append(roomKey);
		xmlBuilder.append("\" ");
		xmlBuilder.append("FILETYPE=\"");
		xmlBuilder.append(fileType);
		xmlBuilder.append("\" ");
		xmlBuilder.append("SENDER=\"");
		xmlBuilder.append(sender);
		xmlBuilder.append("\" ");
		xmlBuilder.append("RECVER=\"");
		// Every receiver is followed by a pipe, the last one included. For example, ["a","b"]
		// becomes RECVER="a|b|".
		for (String receiver : receivers) {
			xmlBuilder.append(receiver);
			xmlBuilder.append("|");
		}
		xmlBuilder.append("\" >");
		xmlBuilder.append("</MFILECLOUD>");
		xmlBuilder.append("</CLOUD>");
		return xmlBuilder.toString();
	}

	public static class CloudFileParser implements ResponseParser<MessageDetailPacket> {
		@Override
		public MessageDetailPacket parse(String xml) {
			// Created before parsing starts, so an exception partway through still returns this
			// object with whatever fields were set by then.
			MessageDetailPacket result = new MessageDetailPacket();
			StringReader stringReader = null;
			try {
				stringReader = new StringReader(xml);
				XmlPullParser xpp = Xml.newPullParser();
				// With namespace processing off, tag and attribute names are compared exactly as
				// written, and the null namespace passed to getAttributeValue matches them.
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(stringReader);
				boolean finish = false;
				while (!finish) {
					int eventType = xpp.next();
					if (eventType == XmlPullParser.START_TAG) {
						// Attributes are renamed onto the packet: ROOMKEY becomes subject, URL
						// becomes body, NAME becomes location, SENDER becomes ownerKey and TIME
						// becomes startTime. If several MFILECLOUD elements come before the
						// closing CLOUD tag, the later one overwrites the earlier.
						if ("MFILECLOUD".equals(xpp.getName())) {
							result.setStatus(xpp.getAttributeValue(null, "STATUS"));
							String number = xpp.getAttributeValue(null, "NUMBER");
							// A missing NUMBER attribute is normalised to the empty string, so the
							// packet never holds null here.
							if (TextUtils.isEmpty(number))
								number = "";
							result.setNumber(number);
							// A missing or non-numeric numeric attribute becomes 0 through
							// parseInt or parseLong. For example, SIZE="abc" gives size 0.
							result.setCloudDisk(parseInt(xpp.getAttributeValue(null, "CLOUDDISK")));
							result.setSubject(xpp.getAttributeValue(null, "ROOMKEY"));
							result.setFileType(xpp.getAttributeValue(null, "FILETYPE"));
							result.setBody(xpp.getAttributeValue(null, "URL"));
							// The numeric RESULT goes to the status code. The STATUS attribute
							// above is stored separately as a string.
							result.setStatusCode(parseInt(xpp.getAttributeValue(null, "RESULT")));
							result.setSent(parseLong(xpp.getAttributeValue(null, "SENT")));
							result.setSize(parseLong(xpp.getAttributeValue(null, "SIZE")));
							String name = null;
							try {
								// NAME arrives URL-encoded. If decoding throws on a malformed
								// escape, the raw attribute is kept instead. A missing NAME leaves
								// the name null.
								name = xpp.getAttributeValue(null, "NAME") == null ? null : URLDecoder.decode(xpp.getAttributeValue(null, "NAME"), "utf-8");
							} catch (UnsupportedEncodingException e) {
								name = xpp.getAttributeValue(null, "NAME");
							} catch (IllegalArgumentException e) {
								name = xpp.getAttributeValue(null, "NAME");
							}
							result.setLocation(name);
							result.setReceiver(xpp.getAttributeValue(null, "RECVER"));
							result.setOwnerKey(xpp.getAttributeValue(null, "SENDER"));
							result.setStartTime(TimeUtils.parseTimestamp(xpp.getAttributeValue(null, "TIME")));
						} else if ("THUMBNAIL".equals(xpp.getName())) {
							// nextText returns the element's text and leaves the parser on
							// THUMBNAIL's end tag. THUMBNAIL is handled whether it appears before
							// or after MFILECLOUD.
							String thumbnail = xpp.nextText();
							if (TextUtils.isEmpty(thumbnail)) {
								// An empty thumbnail explicitly clears the attachment. The cast
								// fixes the null's type as byte[] for the call.
								result.setAttachment((byte[]) null);
							} else {
								result.setAttachment(HangulViewUtils.decodeBytes(thumbnail));
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// End tags other than CLOUD, such as MFILECLOUD's, are passed over, so the
						// loop keeps reading until the wrapping element closes.
						if ("CLOUD".equals(xpp.getName())) {
							finish = true;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						// Covers input that has no closing CLOUD tag. Without this check, next()
						// would be called again after the end of the document.
						finish = true;
					}
				}
			} catch (XmlPullParserException e) {
				// malformed input: keep what was parsed so far
			} catch (IOException e) {
				// read failure: keep what was parsed so far
			} finally {
				if (stringReader != null) {
					stringReader.close();
				}
			}
			return result;
		}

		@Override
		public MessageDetailPacket parse(File file) throws IOException {
			MessageDetailPacket result = new MessageDetailPacket();
			FileReader fileReader = null;
			try {
				fileReader = new FileReader(file);
				XmlPullParser xpp = Xml.newPullParser();
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(fileReader);
				boolean finish = false;
				while (!finish) {
					int eventType = xpp.next();
					if (eventType == XmlPullParser.START_TAG) {
						if ("MFILECLOUD".equals(xpp.getName())) {
							result.setStatus(xpp.getAttributeValue(null, "STATUS"));
							String number = xpp.getAttributeValue(null, "NUMBER");
							if (TextUtils.isEmpty(number))
								number = "";
							result.setNumber(number);
							result.setCloudDisk(parseInt(xpp.getAttributeValue(null, "CLOUDDISK")));
							result.setSubject(xpp.getAttributeValue(null, "ROOMKEY"));
							result.setFileType(xpp.getAttributeValue(null, "FILETYPE"));
							result.setBody(xpp.getAttributeValue(null, "URL"));
							result.setStatusCode(parseInt(xpp.getAttributeValue(null, "RESULT")));
							result.setSent(parseLong(xpp.getAttributeValue(null, "SENT")));
							result.setSize(parseLong(xpp.getAttributeValue(null, "SIZE")));
							String name = null;
							try {
								name = xpp.getAttributeValue(null, "NAME") == null ? null : URLDecoder.decode(xpp.getAttributeValue(null, "NAME"), "utf-8");
							} catch (UnsupportedEncodingException e) {
								name = xpp.getAttributeValue(null, "NAME");
							} catch (IllegalArgumentException e) {
								name = xpp.getAttributeValue(null, "NAME");
							}
							result.setLocation(name);
							result.setReceiver(xpp.getAttributeValue(null, "RECVER"));
							result.setOwnerKey(xpp.getAttributeValue(null, "SENDER"));
							result.setStartTime(TimeUtils.parseTimestamp(xpp.getAttributeValue(null, "TIME")));
						} else if ("THUMBNAIL".equals(xpp.getName())) {
							String thumbnail = xpp.nextText();
							if (TextUtils.isEmpty(thumbnail)) {
								result.setAttachment((byte[]) null);
							} else {
								result.setAttachment(HangulViewUtils.decodeBytes(thumbnail));
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						if ("CLOUD".equals(xpp.getName())) {
							finish = true;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						finish = true;
					}
				}
			} catch (XmlPullParserException e) {
				// malformed input: keep what was parsed so far
			} catch (IOException e) {
				// read failure: keep what was parsed so far
			} finally {
				if (fileReader != null) {
					// close() can throw IOException from the finally block. That is the only way
					// an exception leaves this method, which explains the throws clause.
					fileReader.close();
				}
			}
			return result;
		}

		/**
		 * Returns 0 for null, empty or unparsable text, including values outside the int range.
		 * For example, "2147483648" gives 0 and "7" gives 7.
		 */
		private int parseInt(String value) {
			if (TextUtils.isEmpty(value)) {
				return 0;
			}
			try {
				return Integer.parseInt(value);
			} catch (Exception e) {
				return 0;
			}
		}

		/**
		 * Same rules as parseInt, but for the long range. For example, "-" gives 0.
		 */
		private long parseLong(String value) {
			if (TextUtils.isEmpty(value)) {
				return 0;
			}
			try {
				return Long.parseLong(value);
			} catch (Exception e) {
				return 0;
			}
		}
	}
}
