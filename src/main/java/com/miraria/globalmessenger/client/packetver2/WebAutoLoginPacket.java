/*
 * Sends a fixed WEBAUTOLOGIN request and reads back a result code into a TextPacket2, plus a key
 * when the result is successful. The packet has no fields, so every instance produces the same
 * body. Both parse methods scan pull events until the first WEBAUTOLOGIN start tag or the end of
 * the document.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebAutoLoginPacket extends XmlMessage
{
	@Override
	public String toXmlBody()
	{
		StringBuilder xml = new StringBuilder();
		// The body is always <USER><WEBAUTOLOGIN KIND="1" PARAMETER="" PARAMETER2=""/></USER>.
		xml.append("<USER>")
		.append("<WEBAUTOLOGIN KIND=\"").append(1).append("\"")
		.append(" PARAMETER=\"").append("").append("\"")
		.append(" PARAMETER2=\"").append("").append("\"")
		.append("/>")
		.append("</USER>");
		return xml.toString();
	}

	public static class ResponseParser implements app.messenger.ResponseParser<TextPacket2>
	{

		@Override
		public TextPacket2 parse(String xmlString) {
			TextPacket2 Response = new TextPacket2();
			StringReader sr = null;
			try {
				sr = new StringReader(xmlString);
				XmlPullParser xpp = Xml.newPullParser();				
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean mustExist = true;
				while (mustExist) {
					switch(xpp.next()) {
					case XmlPullParser.START_TAG:
						if ("WEBAUTOLOGIN".equals(xpp.getName())) {
							// RESULT is parsed with no empty check. A missing or non-numeric
							// RESULT throws NumberFormatException, which the catch clauses below
							// do not handle.
							Response.setStatusCode(Integer.parseInt(xpp.getAttributeValue(null, "RESULT")));	
							// KEY is kept only for a status of 0 or more: RESULT="0" KEY="k1"
							// gives the text k1, while RESULT="-1" leaves the text unset.
							if(Response.getStatusCode() >= 0)
								Response.setText(xpp.getAttributeValue(null, "KEY"));
							mustExist = false;
						}					
						break;
					case XmlPullParser.END_DOCUMENT:
						mustExist = false;
						break;

					default:
						break;
					}
				}			
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (sr != null) {
					sr.close();
				}
			}
			// An XML or read error is swallowed, and the TextPacket2 is returned as filled so far.
			return Response;
		}	
		@Override
		public TextPacket2 parse(File response) throws IOException{
			TextPacket2 resMsg = new TextPacket2();
			FileReader sr = null;
			try {
				// The file is opened inside try, so a missing file is caught below; the throws
				// clause comes from close() in finally.
				sr = new FileReader(response);
				XmlPullParser xpp = Xml.newPullParser();				
				xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				xpp.setInput(sr);
				boolean mustExist = true;
				while (mustExist) {
					switch(xpp.next()) {
					case XmlPullParser.START_TAG:
						if ("WEBAUTOLOGIN".equals(xpp.getName())) {
							resMsg.setStatusCode(Integer.parseInt(xpp.getAttributeValue(null, "RESULT")));	
							if(resMsg.getStatusCode() >= 0)
								resMsg.setText(xpp.getAttributeValue(null, "KEY"));
							mustExist = false;
						}					
						break;
					case XmlPullParser.END_DOCUMENT:
						mustExist = false;
						break;

					default:
						break;
					}
				}			
			} catch (XmlPullParserException e) {
			} catch (IOException e) {
			} finally {
				if (sr != null) {
					sr.close();
				}
			}
			return resMsg;
		}
	}

}
