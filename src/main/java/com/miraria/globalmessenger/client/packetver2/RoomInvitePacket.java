/*
 * Builds a CHAT/ROOMINVITE request that invites several users into a room, and parses the
 * ROOMINVITE reply into a LabelCodePacket. The request pairs each target key with the display name
 * at the same index. RoomInviteParser reads the reply from a string or a file with the same loop.
 * It takes the first ROOMINVITE element and converts that element's TIME attribute through
 * TimeUtils.parseTimestamp.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import com.miraria.globalmessenger.util.TimeUtils;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomInvitePacket extends XmlMessage
{
	private String	userKey;
	private String	roomKey;
	/**
	 * targets and names are parallel lists kept by reference. names must hold at least as many
	 * entries as targets, or toXmlBody throws IndexOutOfBoundsException.
	 */
	private List<String> targets;
	private List<String> names;

	public RoomInvitePacket(String roomKey, String userKey, List<String> targets, List<String> names)
	{
		this.userKey = userKey;
		this.roomKey = roomKey;
		this.targets = targets;
		this.names = names;
	}
	@Override
	public String toXmlBody()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<CHAT>");
		builder.append("<ROOMINVITE ROOMKEY=\"" + attr(roomKey) + "\" USERKEY=\"" + attr(userKey) + "\">");
		// Emits one ROOM element per target. For targets [a, b] and names [Ann, Bob] this gives
		// <ROOM WHO="a" NAME="Ann"></ROOM><ROOM WHO="b" NAME="Bob"></ROOM>; an empty targets list
		// leaves ROOMINVITE with no children.
		for (int i = 0; i < targets.size(); i++)
		{
			builder.append("<ROOM WHO=\"" + attr(targets.get(i)) + "\" NAME=\"" + attr(names.get(i)) + "\">");
			builder.append("</ROOM>");
		}

		builder.append("</ROOMINVITE>");
		builder.append("</CHAT>");
		return builder.toString();
	}

	/**
	 * Escapes quotes, ampersands and angle brackets for the attribute values; a null value stays
	 * null and is printed as the text null.
	 */
	private static String attr(String value)
	{
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	public static class RoomInviteParser implements ResponseParser<LabelCodePacket>
	{
		@Override
		public LabelCodePacket parse(String xml)
		{
			LabelCodePacket ret = new LabelCodePacket();
			boolean finished = false;
			StringReader reader = null;
			try
			{
				reader = new StringReader(xml);
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);
				while (!finished)
				{
					int eventType = xmlPullParser.next();
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							final String tagName = xmlPullParser.getName();
							if ("ROOMINVITE".equals(tagName))
							{
								String res = xmlPullParser.getAttributeValue(null, "RESULT");
								// An empty or missing RESULT becomes status 0. A non-numeric value
								// throws NumberFormatException, which passes the catches below.
								if (TextUtils.isEmpty(res))
								{
									ret.setStatusCode(0);
								}
								else
								{
									ret.setStatusCode(Integer.parseInt(res));
								}
								// The inviter key is stored through setCode and the parsed TIME
								// through setSequenceNo, so readers of the result must look in
								// those fields.
								ret.setCode(xmlPullParser.getAttributeValue(null, "INVITER"));
								ret.setRoomKey(xmlPullParser.getAttributeValue(null, "ROOMKEY"));
								ret.setSequenceNo(TimeUtils.parseTimestamp(xmlPullParser.getAttributeValue(null, "TIME")));
								finished = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							finished = true;
							break;
					}
				}
			}
			catch (XmlPullParserException e)
			{}
			catch (IOException io)
			{}
			finally
			{
				if (null != reader)
				{
					reader.close();
				}
			}
			// Malformed XML or a read failure returns the result filled only up to the point of
			// failure.
			return ret;
		}

		/**
		 * Identical to the string variant except for its source; FileReader.close in the finally
		 * block is why IOException is declared.
		 */
		@Override
		public LabelCodePacket parse(File file) throws IOException
		{
			LabelCodePacket ret = new LabelCodePacket();
			boolean finished = false;
			FileReader reader = null;
			try
			{
				reader = new FileReader(file);
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);
				while (!finished)
				{
					int eventType = xmlPullParser.next();
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							final String tagName = xmlPullParser.getName();
							if ("ROOMINVITE".equals(tagName))
							{
								String res = xmlPullParser.getAttributeValue(null, "RESULT");
								if (TextUtils.isEmpty(res))
								{
									ret.setStatusCode(0);
								}
								else
								{
									ret.setStatusCode(Integer.parseInt(res));
								}
								ret.setCode(xmlPullParser.getAttributeValue(null, "INVITER"));
								ret.setRoomKey(xmlPullParser.getAttributeValue(null, "ROOMKEY"));
								ret.setSequenceNo(TimeUtils.parseTimestamp(xmlPullParser.getAttributeValue(null, "TIME")));
								finished = true;
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							finished = true;
							break;
					}
				}
			}
			catch (XmlPullParserException e)
			{}
			catch (IOException io)
			{}
			finally
			{
				if (null != reader)
				{
					reader.close();
				}
			}
			return ret;
		}
	}
}
