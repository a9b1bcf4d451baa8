/*
 * Sends a request deleting one push keyword by its ID and parses the reply into a TextValuePacket.
 * The parser stops at the first PUSHKEYWORDDEL tag, taking RESULT as the status code and ID as the
 * value. Both overloads differ only in the reader they read from.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PushKeywordDeletePacket extends XmlMessage
{
  private String keywordId;

  @Override
  public String toXmlBody()
  {
    // For keywordId "42" the body is <USER><PUSHKEYWORDDEL ID="42"></PUSHKEYWORDDEL></USER>.
    return "<USER><PUSHKEYWORDDEL ID=\"" + this.keywordId + "\"></PUSHKEYWORDDEL></USER>";
  }

  public PushKeywordDeletePacket(String keywordId)
  {
    this.keywordId = keywordId;
  }

  public static class PushKeywordDeleteParser
    implements ResponseParser<TextValuePacket>
  {
    @Override
    public TextValuePacket parse(File file) throws IOException
    {
      TextValuePacket packet = new TextValuePacket();
      FileReader reader = null;
      try
      {
        reader = new FileReader(file);
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        parser.setInput(reader);
        int i = 0;
        // 2 = START_TAG, 1 = END_DOCUMENT
        while (i == 0) {
          switch (parser.next())
          {
          case 2:
            if ("PUSHKEYWORDDEL".equals(parser.getName()))
            {
              // -1 stays as the status when RESULT is absent or not a number: parseInt(null) and
              // bad digits both throw NumberFormatException, which is caught and only printed, so
              // parsing carries on to read ID.
              int j = -1;
              try
              {
                j = Integer.parseInt(parser.getAttributeValue(null, "RESULT"));
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              packet.setStatusCode(j);
              String id = parser.getAttributeValue(null, "ID");
              packet.setValue(id);
              // Ending the loop here means later tags, including any second PUSHKEYWORDDEL, are
              // never read.
              i = 1;
            }
            break;
          // Reaching END_DOCUMENT without the tag leaves the packet's status and value unset by
          // this parser.
          case 1:
            i = 1;
          }
        }
      }
      catch (XmlPullParserException e)
      {
        // On malformed XML or a read error the packet is returned as filled so far; if the tag was
        // not yet reached, its status and value are never set here.
        if (reader != null) {
          reader.close();
        }
        return packet;
      }
      catch (IOException e)
      {
        if (reader != null) {
          reader.close();
        }
        return packet;
      }
      finally
      {
        if (reader != null) {
          reader.close();
        }
      }
      if (reader != null) {
        reader.close();
      }
      return packet;
    }

    @Override
    public TextValuePacket parse(String xml)
    {
      TextValuePacket packet = new TextValuePacket();
      StringReader reader = null;
      try
      {
        reader = new StringReader(xml);
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        parser.setInput(reader);
        int i = 0;
        // 2 = START_TAG, 1 = END_DOCUMENT
        while (i == 0) {
          switch (parser.next())
          {
          case 2:
            if ("PUSHKEYWORDDEL".equals(parser.getName()))
            {
              // Same defaulting as in the File overload: -1 for a missing or non-numeric RESULT.
              int j = -1;
              try
              {
                j = Integer.parseInt(parser.getAttributeValue(null, "RESULT"));
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
              packet.setStatusCode(j);
              String id = parser.getAttributeValue(null, "ID");
              packet.setValue(id);
              i = 1;
            }
            break;
          case 1:
            i = 1;
          }
        }
      }
      catch (XmlPullParserException e)
      {
        // Every call that can raise XmlPullParserException runs after the StringReader exists, so
        // reader is non-null in this catch.
        if (reader != null) {
          reader.close();
        }
        return packet;
      }
      catch (IOException e)
      {
        if (reader != null) {
          reader.close();
        }
        return packet;
      }
      finally
      {
        if (reader != null) {
          reader.close();
        }
      }
      if (reader != null) {
        reader.close();
      }
      return packet;
    }
  }
}
