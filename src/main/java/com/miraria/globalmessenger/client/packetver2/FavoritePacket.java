/*
 * Builds the ALARM/FAVORITE request that adds or removes a favorite for a user or group key, and
 * parses the server's FAVORITE reply into a TripleResult. toXmlBody is the outgoing path.
 * FavoriteParser reads the reply from a string or a file with the same loop and stops at the first
 * FAVORITE element. The request object and the parser share no state.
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

public class FavoritePacket extends XmlMessage
{
	private String	key;
	/**
	 * Package-private flags: group selects TARGET G instead of U, and add selects MODE ADD instead
	 * of DEL.
	 */
	boolean			group, add;

	public FavoritePacket(String key, boolean group, boolean isAdd)
	{
		this.key = key;
		this.group = group;
		this.add = isAdd;
	}


	/**
	 * For key "a&b" with group true and add false, the body is <ALARM><FAVORITE TARGET="G"
	 * KEY="a&amp;b" MODE="DEL"></FAVORITE></ALARM>. A null key is concatenated as the text null.
	 */
	@Override
	public String toXmlBody()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<ALARM>");
		builder.append("<FAVORITE TARGET=\"" + (group ? "G" : "U") + "\" ");
		builder.append("KEY=\"" + attr(key) + "\" ");
		builder.append("MODE=\"" + (add ? "ADD" : "DEL") + "\">");
		builder.append("</FAVORITE>");
		builder.append("</ALARM>");

		return builder.toString();
	}

	/**
	 * Escapes characters that would break a double-quoted attribute; null passes through
	 * unchanged.
	 */
	private static String attr(String value)
	{
		return value == null ? null : TextUtils.htmlEncode(value);
	}

	public static class FavoriteParser implements ResponseParser<TripleResult>
	{
		@Override
		public TripleResult parse(String xml)
		{
			TripleResult ret = new TripleResult();
			boolean finished = false;
			StringReader reader = null;
			try
			{
				reader = new StringReader(xml);
				XmlPullParser xmlPullParser = Xml.newPullParser();
				xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xmlPullParser.setInput(reader);
				// Pulls events until the FAVORITE element is handled or the document ends; all
				// other tags and text are skipped.
				while (!finished)
				{
					int eventType = xmlPullParser.next();
					switch (eventType)
					{
						case XmlPullParser.START_TAG:
							final String tagName = xmlPullParser.getName();
							if ("FAVORITE".equals(tagName))
							{
								String res = xmlPullParser.getAttributeValue(null, "RESULT");
								// A missing or empty RESULT counts as status 0. A non-numeric
								// RESULT throws NumberFormatException, which the catch blocks
								// below do not handle.
								if (TextUtils.isEmpty(res))
								{
									ret.setStatusCode(0);
								}
								else
								{
									ret.setStatusCode(Integer.parseInt(res));
								}
								// MODE goes into the second slot and TARGET into the third, which
								// is not the order of the attributes.
								ret.setFirst(xmlPullParser.getAttributeValue(null, "KEY"));
								ret.setThird(xmlPullParser.getAttributeValue(null, "TARGET"));
								ret.setSecond(xmlPullParser.getAttributeValue(null, "MODE"));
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
			// Malformed XML or a read error is swallowed, so the caller gets whichever fields were
			// set before the failure.
			return ret;
		}

		/**
		 * Runs the same scan as the string version. IOException is declared because
		 * FileReader.close can throw in the finally block, while a file that cannot be opened is
		 * caught below and yields an unfilled result.
		 */
		@Override
		public TripleResult parse(File file) throws IOException
		{
			TripleResult ret = new TripleResult();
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
							if ("FAVORITE".equals(tagName))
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
								ret.setFirst(xmlPullParser.getAttributeValue(null, "KEY"));
								ret.setThird(xmlPullParser.getAttributeValue(null, "TARGET"));
								ret.setSecond(xmlPullParser.getAttributeValue(null, "MODE"));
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
