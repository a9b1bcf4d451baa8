/*
 * Builds the outgoing XML body for a chat message and parses incoming chat message XML into a
 * MessageInfo2. toXmlBody wraps the room key, the user key and the escaped message text in CHAT
 * and MSG elements. The nested parser reads the first MSG element from a string or a file. It maps
 * the ROOMKEY, USERKEY, TIME and FAILED attributes and the element's text onto the result's title,
 * summary, timestamp, tags and subtitle.
 */
package app.messenger;

import android.util.Xml;

import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatMessagePacket extends XmlMessage {

	private String roomKey;
	private String userKey;
	private String message;
	
	public ChatMessagePacket(String roomKey, String userKey, String message) {
		this.roomKey = roomKey;
		this.userKey = userKey;
		this.message = message;
	}

	@Override
	public String toXmlBody() {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("<CHAT>");
		stringBuilder.append("<MSG ROOMKEY=\"");
		stringBuilder.append(roomKey);
		stringBuilder.append("\" USERKEY=\"");
		stringBuilder.append(userKey);
		stringBuilder.append("\">");
		// The message text passes through escapeHtml before it is placed as element content.
		stringBuilder.append(escapeHtml(message));
		stringBuilder.append("</MSG>");
		stringBuilder.append("</CHAT>");
		return stringBuilder.toString();
	}

	public static class ChatMessageParser implements XmlParser<MessageInfo2> {

		/**
		 * Splits a colon-separated FAILED attribute into a list, so "a:b" gives [a, b]. Null gives
		 * an empty list. An empty string also gives an empty list, because its split yields a
		 * single empty element, which the check rejects.
		 */
		private Vector<String> parseFailedList(String strString) {
			Vector<String> failedList = new Vector<String>();
			if (strString != null) {
				String[] array = strString.split(":");
				if (array.length > 0) {
					if (!array[0].equals("")) {
						Collections.addAll(failedList, array);
					}

				}
			}
			return failedList;
		}

		@Override
		public MessageInfo2 parse(String xml) {
			XmlPullParser parser;
			MessageInfo2 msgInfo = new MessageInfo2();
			StringReader input = null;
			try {
				input = new StringReader(xml);
				parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(input);
				boolean done = false;
				int eventType;
				String currentTag;
				while (!done) {
					eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						currentTag = parser.getName();
						if ("MSG".equals(currentTag)) {
							msgInfo.setTitle(parser.getAttributeValue(null, "ROOMKEY"));
							msgInfo.setSummary(parser.getAttributeValue(null, "USERKEY"));
							msgInfo.setTimestamp(TimeUtils.parseTimestamp(parser
									.getAttributeValue(null, "TIME")));
							msgInfo.setTags(parseFailedList(parser.getAttributeValue(null, "FAILED")));
							// nextText must come after the attribute reads, because it moves the
							// parser past the MSG start tag, where the attributes are available.
							String subTitle = parser.nextText();
							msgInfo.setSubtitle(subTitle);
							done = true;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						done = true;
					}
				}
			} catch (XmlPullParserException ex) {
				throw new IllegalArgumentException("Malformed chat message XML", ex);
			} catch (IOException ex) {
				throw new IllegalArgumentException("Unreadable chat message XML", ex);
			} finally {
				if (input != null) {
					input.close();
				}
			}
			return msgInfo;
		}

		@Override
		public MessageInfo2 parse(File file) throws IOException {
			XmlPullParser parser;
			MessageInfo2 msgInfo = new MessageInfo2();
			FileReader fstream = null;
			try {
				fstream = new FileReader(file);
				parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fstream);
				boolean done = false;
				int eventType;
				String currentTag;
				while (!done) {
					eventType = parser.next();
					if (eventType == XmlPullParser.START_TAG) {
						currentTag = parser.getName();
						if ("MSG".equals(currentTag)) {
							msgInfo.setTitle(parser.getAttributeValue(null, "ROOMKEY"));
							msgInfo.setSummary(parser.getAttributeValue(null, "USERKEY"));
							msgInfo.setTimestamp(TimeUtils.parseTimestamp(parser
									.getAttributeValue(null, "TIME")));
							msgInfo.setTags(parseFailedList(parser.getAttributeValue(null, "FAILED")));
							String subTitle = parser.nextText();
							msgInfo.setSubtitle(subTitle);
							done = true;
						}
					} else if (eventType == XmlPullParser.END_DOCUMENT) {
						done = true;
					}
				}
			} catch (XmlPullParserException ex) {
				throw new IOException(ex);
			} catch (IOException ex) {
				throw ex;
			} finally {
				if (fstream != null) {
					fstream.close();
				}
			}
			return msgInfo;
		}

	}
}
