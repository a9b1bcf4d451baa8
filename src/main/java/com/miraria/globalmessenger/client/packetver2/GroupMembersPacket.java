/*
 * Requests the members of a group, identified by a group number and room key, and parses the reply
 * into a ResultListPacket. The parser walks the whole document: the GROUPSIPMEMBERS tag supplies
 * the packet's name and room key, and each ROOM tag adds one ResultItem. Items gather in a local
 * Vector that is attached with setItems on every exit, so a parse error still returns the entries
 * read up to that point. The File and String overloads share the same loop.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GroupMembersPacket extends XmlMessage
{
  private String groupNumber;
  private String roomKey;

  @Override
  public String toXmlBody()
  {
    // With groupNumber "100" and roomKey "R7" the body is <ALARM><GROUPSIPMEMBERS
    // GROUPSIPNUMBER="100" ROOMKEY="R7"></GROUPSIPMEMBERS></ALARM>.
    return "<ALARM><GROUPSIPMEMBERS GROUPSIPNUMBER=\"" + this.groupNumber + "\" ROOMKEY=\"" + this.roomKey + "\"></GROUPSIPMEMBERS></ALARM>";
  }

  public GroupMembersPacket(String groupNumber, String roomKey)
  {
    this.groupNumber = groupNumber;
    this.roomKey = roomKey;
  }

  public static class GroupMembersParser
    implements ResponseParser<ResultListPacket>
  {
    @Override
    public ResultListPacket parse(File file) throws IOException
    {
      ResultListPacket packet = new ResultListPacket();
      Vector<ResultListPacket.ResultItem> items = new Vector<>();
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
            if ("GROUPSIPMEMBERS".equals(parser.getName()))
            {
              // If the reply holds several GROUPSIPMEMBERS tags, the last one's attributes win.
              packet.setName(parser.getAttributeValue(null, "GROUPSIPNUMBER"));
              packet.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
            }
            else if ("ROOM".equals(parser.getName()))
            {
              // Each ROOM maps WHO to label, NAME to code, and TIME, converted by
              // TimeUtils.parseTimestamp, to count.
              ResultListPacket.ResultItem item = new ResultListPacket.ResultItem();
              item.setLabel(parser.getAttributeValue(null, "WHO"));
              item.setCount(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
              item.setCode(parser.getAttributeValue(null, "NAME"));
              items.add(item);
            }
            break;
          case 1:
            i = 1;
          }
        }
      }
      catch (XmlPullParserException e)
      {
        // If FileReader could not open the file, reader is null and the packet comes back with an
        // empty item list.
        if (reader != null) {
          reader.close();
        }
        packet.setItems(items);
        return packet;
      }
      catch (IOException e)
      {
        if (reader != null) {
          reader.close();
        }
        packet.setItems(items);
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
      packet.setItems(items);
      return packet;
    }

    @Override
    public ResultListPacket parse(String xml)
    {
      ResultListPacket packet = new ResultListPacket();
      Vector<ResultListPacket.ResultItem> items = new Vector<>();
      StringReader reader = null;
      try
      {
        // A null xml makes the StringReader constructor throw NullPointerException, which none of
        // the catch clauses handle.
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
            if ("GROUPSIPMEMBERS".equals(parser.getName()))
            {
              packet.setName(parser.getAttributeValue(null, "GROUPSIPNUMBER"));
              packet.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
            }
            else if ("ROOM".equals(parser.getName()))
            {
              ResultListPacket.ResultItem item = new ResultListPacket.ResultItem();
              item.setLabel(parser.getAttributeValue(null, "WHO"));
              // TIME goes through the same TimeUtils.parseTimestamp conversion as in the File
              // overload, so both paths give matching counts for the same reply.
              item.setCount(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
              item.setCode(parser.getAttributeValue(null, "NAME"));
              items.add(item);
            }
            break;
          case 1:
            i = 1;
          }
        }
      }
      catch (XmlPullParserException e)
      {
        if (reader != null) {
          reader.close();
        }
        packet.setItems(items);
        return packet;
      }
      catch (IOException e)
      {
        if (reader != null) {
          reader.close();
        }
        packet.setItems(items);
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
      packet.setItems(items);
      return packet;
    }
  }
}
