/*
 * Builds one request asking for thumbnails of several files in a room, and parses the reply into
 * an AttachmentListPacket with one attachment per GETTHUMBNAIL element. Each request element pairs
 * numbers.get(i) with timestamps.get(i). Each reply element supplies the room key, number and
 * timestamp as attributes, and the thumbnail data as its text.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Vector;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThumbnailRequestPacket extends XmlMessage {
	private List<String> numbers;
	private List<String> timestamps;
	private String roomKey;

	/**
	 * Both lists are stored as given and read by index. timestamps must be at least as long as
	 * numbers, or toXmlBody throws IndexOutOfBoundsException.
	 */
	public ThumbnailRequestPacket(String roomKey, List<String> numbers, List<String> timestamps) {
		this.roomKey = roomKey;
		this.numbers = numbers;
		this.timestamps = timestamps;
	}

	@Override
	public String toXmlBody() {
		StringBuilder xmlBuilder = new StringBuilder();
		xmlBuilder.append("<FILE>");
		// With room "R", numbers ["3","4"] and timestamps ["t1","t2"], this emits two elements,
		// the first being <GETTHUMBNAIL TIMESTAMP="t1" ROOMKEY="R" NUMBER="3"/>. An empty numbers
		// list yields just <FILE></FILE>.
		for (int i = 0; i < numbers.size(); ++i) {
			xmlBuilder.append("<GETTHUMBNAIL TIMESTAMP=\"").append(timestamps.get(i)).append("\"");
			xmlBuilder.append(" ROOMKEY=\"").append(roomKey).append("\"");
			xmlBuilder.append(" NUMBER=\"").append(numbers.get(i)).append("\"");
			xmlBuilder.append("/>");
		}
		xmlBuilder.append("</FILE>");

		return xmlBuilder.toString();
	}

	public static class ThumbnailResponseParser implements ResponseParser<AttachmentListPacket> {
		@Override
		public AttachmentListPacket parse(String xmlBody) {
			AttachmentListPacket packet = new AttachmentListPacket();
			// The vector is handed to the packet before parsing starts, and attachments are added
			// to it as elements are read.
			Vector<AttachmentListPacket.Attachment> attachments = new Vector<AttachmentListPacket.Attachment>();
			packet.setAttachments(attachments);

			StringReader stringReader = null;
			try {
				stringReader = new StringReader(xmlBody);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(stringReader);

				boolean endDocument = false;
				while (!endDocument) {
					switch (parser.next()) {
					case XmlPullParser.START_TAG:
						if ("GETTHUMBNAIL".equals(parser.getName())) {
							AttachmentListPacket.Attachment attachment = new AttachmentListPacket.Attachment();
							attachment.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
							// NUMBER is stored through setContentType and the parsed TIMESTAMP
							// through setLength, so code reading the attachment must look there
							// for them.
							attachment.setContentType(parser.getAttributeValue(null, "NUMBER"));
							attachment.setLength(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP")));

							// nextText() returns the element's text and moves the parser to its
							// closing tag. A self-closing element gives "", and a child element
							// inside makes it throw XmlPullParserException, which ends parsing.
							String encodedBytes = parser.nextText();
							// Empty text stores null content rather than an empty array; otherwise
							// the text is converted by HangulViewUtils.toBytes.
							if (TextUtils.isEmpty(encodedBytes)) {
								attachment.setContent((byte[]) null);
							} else {
								attachment.setContent(HangulViewUtils.toBytes(encodedBytes));
							}

							attachments.add(attachment);
						}
						break;
					case XmlPullParser.END_TAG:
						if ("FILE".equals(parser.getName())) {
							endDocument = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						endDocument = true;
						break;
					}
				}
			} catch (XmlPullParserException ex) {
			} catch (IOException ex) {
			} finally {
				// Errors caught above end parsing quietly, so the packet keeps only the
				// attachments read before the failure.
				if (stringReader != null) {
					stringReader.close();
				}
			}

			return packet;
		}

		/**
		 * Repeats this walk over a file. A file that cannot be opened is absorbed by the
		 * IOException catch and leaves an empty list, so only close() can throw.
		 */
		@Override
		public AttachmentListPacket parse(File xmlBody) throws IOException {
			AttachmentListPacket packet = new AttachmentListPacket();
			Vector<AttachmentListPacket.Attachment> attachments = new Vector<AttachmentListPacket.Attachment>();
			packet.setAttachments(attachments);

			FileReader fileReader = null;
			try {
				fileReader = new FileReader(xmlBody);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fileReader);

				boolean endDocument = false;
				while (!endDocument) {
					switch (parser.next()) {
					case XmlPullParser.START_TAG:
						if ("GETTHUMBNAIL".equals(parser.getName())) {
							AttachmentListPacket.Attachment attachment = new AttachmentListPacket.Attachment();
							attachment.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
							attachment.setContentType(parser.getAttributeValue(null, "NUMBER"));
							attachment.setLength(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIMESTAMP")));

							String encodedBytes = parser.nextText();
							if (TextUtils.isEmpty(encodedBytes)) {
								attachment.setContent((byte[]) null);
							} else {
								attachment.setContent(HangulViewUtils.toBytes(encodedBytes));
							}

							attachments.add(attachment);
						}
						break;
					case XmlPullParser.END_TAG:
						if ("FILE".equals(parser.getName())) {
							endDocument = true;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						endDocument = true;
						break;
					}
				}
			} catch (XmlPullParserException ex) {
			} catch (IOException ex) {
			} finally {
				if (fileReader != null) {
					fileReader.close();
				}
			}

			return packet;
		}
	}
}
