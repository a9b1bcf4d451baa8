/*
 * Builds the XML body that invites users into a chat room and parses the server's reply. toXmlBody
 * puts one ROOM element per user key inside a ROOMINVITE for the room key. RoomInviteResultParser
 * reads RESULT, ROOMKEY and TIME from the reply's ROOMINVITE element, from a string or a file,
 * into a RoomInviteResult.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomInviteMessage extends XmlMessage {
    private String roomKey;
    private List<String> userKeys;

    public RoomInviteMessage(String roomKey, List<String> userKeys) {
        // The list is stored as passed, so changes the caller makes before toXmlBody runs show up
        // in the body.
        this.roomKey = roomKey;
        this.userKeys = userKeys;
    }

    @Override
    public String toXmlBody() {
        // <CHAT><ROOMINVITE ROOMKEY="roomKey"><ROOM WHO="userKey">...</ROOM></ROOMINVITE></CHAT>
        StringBuilder builder = new StringBuilder();
        // Keys are inserted as given inside double-quoted attributes, so they must not contain
        // quotes, < or &.
        builder.append("<CHAT><ROOMINVITE ROOMKEY=\"").append(roomKey).append("\">");
        // Example: roomKey "R1" with keys ["a", "b"] gives <CHAT><ROOMINVITE ROOMKEY="R1"><ROOM
        // WHO="a"></ROOM><ROOM WHO="b"></ROOM></ROOMINVITE></CHAT>. An empty list gives no ROOM
        // elements, and a null list throws NullPointerException.
        for (String whos : userKeys) {
            builder.append("<ROOM WHO=\"").append(whos).append("\">");
            builder.append("</ROOM>");
        }
        builder.append("</ROOMINVITE></CHAT>");
        return builder.toString();
    }

    public static class RoomInviteResultParser implements ResponseParser<RoomInviteResult> {

        // <ROOMINVITE RESULT="..." ROOMKEY="..." TIME="..."></ROOMINVITE>
        public RoomInviteResultParser() {
        }

        @Override
        public RoomInviteResult parse(String text) {
            RoomInviteResult result = new RoomInviteResult();
            StringReader reader = null;
            try {
                reader = new StringReader(text);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                int eventType;
                boolean documentEnded = false;

                while (!documentEnded) {
                    eventType = parser.next();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("ROOMINVITE".equals(parser.getName())) {
                                String statusCode = parser.getAttributeValue(null, "RESULT");
                                // A missing or empty RESULT becomes status 0 and RESULT="1" gives
                                // 1. A non-numeric value throws NumberFormatException, which is
                                // not among the caught exceptions and leaves parse.
                                if (TextUtils.isEmpty(statusCode)) {
                                    result.setStatusCode(0);
                                } else {
                                    result.setStatusCode(Integer.parseInt(statusCode));
                                }
                                result.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                                // TIME is passed straight to TimeUtils.parseTimestamp, whether or
                                // not it is present.
                                result.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            documentEnded = true;
                            break;
                    }
                }
            } catch (XmlPullParserException e) {

            } catch (IOException e) {

            } finally {
                if (reader != null) reader.close();
            }

            return result;
        }

        @Override
        public RoomInviteResult parse(File aFile) throws IOException {
            RoomInviteResult result = new RoomInviteResult();
            FileReader reader = null;
            try {
                reader = new FileReader(aFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                int eventType;
                boolean documentEnded = false;

                while (!documentEnded) {
                    eventType = parser.next();

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if ("ROOMINVITE".equals(parser.getName())) {
                                String statusCode = parser.getAttributeValue(null, "RESULT");
                                if (TextUtils.isEmpty(statusCode)) {
                                    result.setStatusCode(0);
                                } else {
                                    result.setStatusCode(Integer.parseInt(statusCode));
                                }
                                result.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                                result.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            documentEnded = true;
                            break;
                    }
                }
            } catch (XmlPullParserException e) {

            } catch (IOException e) {

            } finally {
                if (reader != null) reader.close();
            }

            return result;
        }
    }
}
