/*
 * Builds a request that adds a room to favorites or removes it, and parses the server's answer
 * into a LabelCount. The constructor turns the mode text into 0 for ADD or 1 for anything else,
 * and toXmlBody turns it back into ADD or DEL. The parser stores the reply's mode in the count
 * field with the same 0/1 encoding, the room key in the label and RESULT in the status code. Both
 * parse overloads run the same pull loop and differ only in the reader they open.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FavoriteRoomPacket extends XmlMessage
{
  private int mode;
  private String roomKey;

  @Override
  public String toXmlBody()
  {
    String quote = "\"";
    // For roomKey "R7" and mode 0 this yields <CHAT><FAVORITEROOM ROOMKEY="R7"
    // MODE="ADD"></FAVORITEROOM></CHAT>, with the key inserted as given.
    return "<CHAT><FAVORITEROOM ROOMKEY=" + quote + this.roomKey + "\" MODE=\"" + (this.mode == 0 ? "ADD" : "DEL") + "\">" + "</FAVORITEROOM></CHAT>";
  }

  public FavoriteRoomPacket(String roomKey, String mode)
  {
    this.roomKey = roomKey;
    int i;
    // Only the exact text "ADD" selects mode 0; "add", null or any other value becomes 1 and is
    // sent as DEL.
    if ("ADD".equals(mode)) {
      i = 0;
    } else {
      i = 1;
    }
    this.mode = i;
  }

  public static class FavoriteRoomParser
    implements ResponseParser<LabelCount>
  {
    @Override
    public LabelCount parse(File file) throws IOException
    {
      LabelCount labelCount = new LabelCount();
      FileReader reader = null;
      try
      {
        reader = new FileReader(file);
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        parser.setInput(reader);
        int i = 0;
        // 2 = START_TAG, 3 = END_TAG, 1 = END_DOCUMENT
        while (i == 0) {
          switch (parser.next())
          {
          case 2:
            if (!"FAVORITEROOM".equals(parser.getName())) {
              break;
            }
            // A missing or empty RESULT gives status 0; a non-numeric one throws
            // NumberFormatException, which the catch clauses below do not cover, so it propagates
            // out of parse.
            String result = parser.getAttributeValue(null, "RESULT");
            if (TextUtils.isEmpty(result)) {
              labelCount.setStatusCode(0);
            } else {
              labelCount.setStatusCode(Integer.parseInt(result));
            }
            labelCount.setLabel(parser.getAttributeValue(null, "ROOMKEY"));
            labelCount.setCount("ADD".equals(parser.getAttributeValue(null, "MODE")) ? 0 : 1);
            // Only the first FAVORITEROOM start tag is read, because setting i ends the loop.
            i = 1;
            break;
          case 3:
            // Passing a FAVORITEROOM end tag also ends the loop, while other end tags keep it
            // scanning.
            i = !"FAVORITEROOM".equals(parser.getName()) ? 0 : 1;
            break;
          case 1:
            i = 1;
          }
        }
      }
      catch (XmlPullParserException e)
      {
        // reader is null only when opening the file failed, so an empty LabelCount comes back;
        // otherwise execution falls through to return whatever was filled before the error.
        if (reader == null) {
          return labelCount;
        }
      }
      catch (IOException e)
      {
        if (reader == null) {
          return labelCount;
        }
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
      return labelCount;
    }

    @Override
    public LabelCount parse(String xml)
    {
      LabelCount labelCount = new LabelCount();
      StringReader reader = null;
      try
      {
        reader = new StringReader(xml);
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
        parser.setInput(reader);
        int i = 0;
        // 2 = START_TAG, 3 = END_TAG, 1 = END_DOCUMENT
        while (i == 0) {
          switch (parser.next())
          {
          case 2:
            if (!"FAVORITEROOM".equals(parser.getName())) {
              break;
            }
            String result = parser.getAttributeValue(null, "RESULT");
            if (TextUtils.isEmpty(result)) {
              labelCount.setStatusCode(0);
            } else {
              labelCount.setStatusCode(Integer.parseInt(result));
            }
            labelCount.setLabel(parser.getAttributeValue(null, "ROOMKEY"));
            labelCount.setCount("ADD".equals(parser.getAttributeValue(null, "MODE")) ? 0 : 1);
            i = 1;
            break;
          case 3:
            i = !"FAVORITEROOM".equals(parser.getName()) ? 0 : 1;
            break;
          case 1:
            i = 1;
          }
        }
      }
      catch (XmlPullParserException e)
      {
        // The StringReader is created before any parser call, so reader is never null in this
        // catch and the partly filled LabelCount is returned below.
        if (reader == null) {
          return labelCount;
        }
      }
      catch (IOException e)
      {
        if (reader == null) {
          return labelCount;
        }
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
      return labelCount;
    }
  }
}
