/*
 * Sends a CHAT/MSGREAD request that marks a message in a room as read by a user, and parses the
 * MSGREAD reply into a TagValuePair. ReadMessageParser accepts a string or a file, runs the same
 * pull loop for both, and stops at the first MSGREAD element or the end of the document. Parse
 * failures are swallowed, so the result may be partly or wholly unfilled.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ReadMessagePacket extends XmlMessage
{
	private String	roomKey;
	private String	messageNumber;
	private String	userKey;

	/**
	 * The arguments come in the order room, user, message number, which differs from the attribute
	 * order ROOMKEY, MESSAGE_NUMBER, USERKEY in the body.
	 */
	public ReadMessagePacket(String roomKey, String userKey, String messageNumber)
	{
		this.roomKey = roomKey;
		this.messageNumber = messageNumber;
		this.userKey = userKey;
	}
	@Override
	public String toXmlBody()
	{
		// Each value is escaped by attr. For room "r1", message "42" and user "u7" this yields
		// <CHAT><MSGREAD ROOMKEY="r1" MESSAGE_NUMBER="42" USERKEY="u7" ></MSGREAD></CHAT>.
		String str = "<CHAT><MSGREAD ROOMKEY=\"" + attr(roomKey)
						+ "\" MESSAGE_NUMBER=\"" + attr(messageNumber)
						+ "\" USERKEY=\"" + attr(userKey)
						+ "\" ></MSGREAD></CHAT>";
		
		return str;
	}

	private static String attr(String value)
	{
		return value == null ? null : TextUtils.htmlEncode(value);
	}


	public static class ReadMessageParser implements ResponseParser<TagValuePair>
	{
		@Override
		public TagValuePair parse(String xml)
		{
			TagValuePair ret = new TagValuePair();
			boolean finished = false;
			StringReader reader = null;
			try
			{
				reader = new StringReader(xml);
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
				xmlPullParser.setInput(reader);
				// Events other than the MSGREAD start tag and the document end are skipped, so
				// wrapper elements such as CHAT are passed over.
				while (!finished)
				{
					int eventType = xmlPullParser.next();
					switch(eventType)
					{
						case XmlPullParser.START_TAG:
							final String tagName = xmlPullParser.getName();
							if("MSGREAD".equals(tagName))
							{
								// RESULT is read as a decimal integer; a missing or non-numeric
								// value leaves the status code unset, and the other fields are
								// still read.
								try
								{
									ret.setStatusCode(Integer.parseInt(xmlPullParser.getAttributeValue(null, "RESULT")));
								}
								catch (NumberFormatException nfe)
								{
								}
								// ROOMKEY, MESSAGE_NUMBER and USERKEY are copied from the reply as
								// raw strings; any absent attribute gives null.
								ret.setRoomKey(xmlPullParser.getAttributeValue(null, "ROOMKEY"));
								ret.setMessageNumber(xmlPullParser.getAttributeValue(null, "MESSAGE_NUMBER"));
								ret.setUserKey(xmlPullParser.getAttributeValue(null, "USERKEY"));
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
			{
			}
			catch (IOException io)
			{
			}
			finally
			{
				if (null != reader)
				{
					reader.close();
				}
			}
			// XML and read errors end the loop through the empty catches, so callers must check
			// the returned fields rather than expect an exception.
			return ret;
		}
		/**
		 * Mirrors the string parser, including its RESULT handling. IOException is declared for
		 * FileReader.close in the finally block, while a file that cannot be opened is caught and
		 * returns an unfilled result.
		 */
		@Override
		public TagValuePair parse(File file) throws IOException
		{
			TagValuePair ret = new TagValuePair();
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
					switch(eventType)
					{
						case XmlPullParser.START_TAG:
							final String tagName = xmlPullParser.getName();
							if("MSGREAD".equals(tagName))
							{
								try
								{
									ret.setStatusCode(Integer.parseInt(xmlPullParser.getAttributeValue(null, "RESULT")));
								}
								catch (NumberFormatException nfe)
								{
								}
								ret.setRoomKey(xmlPullParser.getAttributeValue(null, "ROOMKEY"));
								ret.setMessageNumber(xmlPullParser.getAttributeValue(null, "MESSAGE_NUMBER"));
								ret.setUserKey(xmlPullParser.getAttributeValue(null, "USERKEY"));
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
			{
			}
			catch (IOException io)
			{
			}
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
