/*
 * Builds a room-creation request that lists members by key and name, and parses the ROOMCREATE
 * reply into a MessageInfo. Attribute text passes through escapeAttr, so markup characters in the
 * tag, alias, keys or names are written as entities. The parser stops at the first ROOMCREATE
 * start tag, copies its attributes into message fields and stamps the local time. XML and I/O
 * errors are caught with no action.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomCreatePacket extends XmlMessage {
	/**
	 * Parallel to userNames: index i in each list describes the same member. userNames needs at
	 * least as many entries as userKeys, or toXmlBody throws IndexOutOfBoundsException.
	 */
	private List<String> userKeys;
	private List<String> userNames;
	private String alias;
	private String tag;

	public RoomCreatePacket(List<String> userKeys, List<String> userNames,
			String tag, String alias) {
		super();
		this.userKeys = userKeys;
		this.userNames = userNames;
		this.tag = tag;
		this.alias = alias;
	}

	@Override
	public String toXmlBody() {
		StringBuilder b = new StringBuilder("<CHAT>");
		b.append("<ROOMCREATE TAG=");
		b.append("\"");
		b.append(escapeAttr(tag));
		// Each attribute's closing quote is written by the next append, so the final "> closes
		// whichever attribute came last. Tag "t" with alias "a" gives <ROOMCREATE TAG="t"
		// ALIAS="a">, and a null or empty alias leaves ALIAS out entirely.
		if (!TextUtils.isEmpty(alias)) {
			b.append("\" ALIAS=");
			b.append("\"");
			b.append(escapeAttr(alias));
		}
		b.append("\">");
		// An empty key list gives a ROOMCREATE element with no ROOM children.
		for (int i = 0; i < userKeys.size(); i++) {
			b.append("<ROOM WHO=").append("\"");
			b.append(escapeAttr(userKeys.get(i)));
			b.append("\" NAME=").append("\"");
			b.append(escapeAttr(userNames.get(i))).append("\"").append(">");
			b.append("</ROOM>");
		}
		b.append("</ROOMCREATE>");
		b.append("</CHAT>");

		return b.toString();
	}

	/**
	 * htmlEncode turns characters such as & and " into entities, so "a&b" becomes "a&amp;b". Null
	 * is passed through, and StringBuilder then writes it as the text null.
	 */
	private static String escapeAttr(String value) {
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	public static class RoomCreateParser implements ResponseParser<MessageInfo> {
		@Override
		public MessageInfo parse(String body) {
			MessageInfo msgInfo = new MessageInfo();

			StringReader in = null;
			try {
				in = new StringReader(body);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(in);
				boolean finished = false;
				while (!finished) {
					switch (parser.next()) {
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
					case XmlPullParser.START_TAG:
						if ("ROOMCREATE".equals(parser.getName())) {
							// RESULT is required here. When it is absent, parseInt(null) throws
							// NumberFormatException, which neither catch handles.
							int status = Integer
									.parseInt(parser.getAttributeValue(null,
											"RESULT"));
							msgInfo.setStatusCode(status);
							msgInfo.setRoomKey(parser.getAttributeValue(null,
									"ROOMKEY"));
							// The timestamp comes from the client clock at parse time, not from
							// the reply.
							msgInfo.setTimestamp(TimeUtils.currentTimeMillis());
							msgInfo.setTag(parser.getAttributeValue(null,
									"TAG"));
							// TYPE is stored as the message content and ALIAS as the subject,
							// reusing MessageInfo fields.
							msgInfo.setContent(parser.getAttributeValue(null,
									"TYPE"));
							msgInfo.setSubject(parser.getAttributeValue(null,
									"ALIAS"));

							finished = true;
						}
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (in != null)
					in.close();
			}
			return msgInfo;
		}

		@Override
		public MessageInfo parse(File file) throws IOException {
			MessageInfo msgInfo = new MessageInfo();

			FileReader in = null;
			try {
				in = new FileReader(file);
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES,
						false);
				parser.setInput(in);
				boolean finished = false;
				while (!finished) {
					switch (parser.next()) {
					case XmlPullParser.END_DOCUMENT:
						finished = true;
						break;
					case XmlPullParser.START_TAG:
						if ("ROOMCREATE".equals(parser.getName())) {
							int status = Integer
									.parseInt(parser.getAttributeValue(null,
											"RESULT"));
							msgInfo.setStatusCode(status);
							msgInfo.setRoomKey(parser.getAttributeValue(null,
									"ROOMKEY"));
							msgInfo.setTimestamp(TimeUtils.currentTimeMillis());
							msgInfo.setTag(parser.getAttributeValue(null,
									"TAG"));
							msgInfo.setContent(parser.getAttributeValue(null,
									"TYPE"));
							msgInfo.setSubject(parser.getAttributeValue(null,
									"ALIAS"));

							finished = true;
						}
						break;
					}
				}
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (in != null)
					in.close();
			}
			return msgInfo;
		}
	}
}
