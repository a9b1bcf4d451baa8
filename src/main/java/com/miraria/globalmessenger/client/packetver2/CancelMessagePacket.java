/*
 * Builds the chat request that cancels a message in a room, and reads the server's reply into a
 * MemoEntry. The constructor stores a room key, user key, number and timestamp, and toXmlBody
 * writes them as attributes of a CANCELMSG element inside CHAT. The nested parser pulls the first
 * CANCELMSG element from a reply string or file and copies its attributes into the entry: ROOMKEY
 * to the room key, USERKEY to the note, NUMBER to the memo, and TIMESTAMP through
 * TimeUtils.parseTimestamp. The two parse methods differ only in their input source and in how
 * they report XML and read errors.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CancelMessagePacket extends XmlMessage {
    
    private String roomKey;
    private String userKey;
    private String number;
    private long timestamp;
    
    /**
     * The roomNumber argument is stored as number and sent as the NUMBER attribute; timestamp is
     * written as its decimal long value.
     */
    public CancelMessagePacket(String roomKey, String userKey, String roomNumber, long timestamp) {
        super();
        this.roomKey = roomKey;
        this.userKey = userKey;
        this.number = roomNumber;
        this.timestamp = timestamp;
    }
    
    @Override
    public String toXmlBody() {
        // Each field is inserted as its string form, with no escaping; for example timestamp 1700
        // and roomKey R1 give TIMESTAMP="1700" ROOMKEY="R1".
        return "<CHAT><CANCELMSG TIMESTAMP=\""+timestamp+"\" ROOMKEY=\""+roomKey+"\" " +
                "NUMBER=\""+number+"\" USERKEY=\""+userKey+"\"></CANCELMSG></CHAT>";
    }
    
    /**
     * Maps a CANCELMSG reply onto MemoEntry, reusing its note and memo slots for the user key and
     * the number.
     */
    public static class CancelMessageParser implements ResponseParser<MemoEntry> {
        @Override
        public MemoEntry parse(String xml) {
            // The entry is created before parsing, so a reply with no CANCELMSG element, or one
            // that stops on an error, still returns an entry holding only the fields set so far.
            MemoEntry entry = new MemoEntry();
            StringReader reader = null;
            try {
                reader = new StringReader(xml);
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, element names are matched as the raw tag text,
                // such as CANCELMSG.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean done = false;
                while (!done) {
                    // next() walks events in document order, so text, end tags and other start
                    // tags are passed over until a CANCELMSG start tag or the document end.
                    int eventType = parser.next();
                    if(eventType == XmlPullParser.START_TAG) {
                        if("CANCELMSG".equals(parser.getName())) {
                            // A missing or empty RESULT leaves the status code unset.
                            String result = parser.getAttributeValue(null, "RESULT");
                            if(result != null && result.length() > 0) {
                                entry.setStatusCode(Integer.parseInt(result));
                            }
                            entry.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                            // The user key goes into the note field and the number into the memo
                            // field, so callers must read them back from those slots.
                            entry.setNote(parser.getAttributeValue(null, "USERKEY"));
                            String timeString = parser.getAttributeValue(null, "TIMESTAMP");
                            // An absent TIMESTAMP passes null to TimeUtils.parseTimestamp, and
                            // whatever it returns is stored.
                            long timestamp = TimeUtils.parseTimestamp(timeString);
                            entry.setTimestamp(timestamp);
                            entry.setMemo(parser.getAttributeValue(null, "NUMBER"));
                            // Only the first matching element is read
                            done = true;
                        }
                    } else if(eventType == XmlPullParser.END_DOCUMENT) {
                        // Reaching the end with no CANCELMSG element stops the loop, and the
                        // untouched entry is returned.
                        done = true;
                    }
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                // reader stays null if it was never constructed, so the check guards the close.
                if(reader != null) {
                    reader.close();
                }
            }
            return entry;
        }

        @Override
        public MemoEntry parse(File file) throws IOException {
            MemoEntry entry = new MemoEntry();
            FileReader reader = null;
            try {
                reader = new FileReader(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean done = false;
                while (!done) {
                    int eventType = parser.next();
                    if(eventType == XmlPullParser.START_TAG) {
                        if("CANCELMSG".equals(parser.getName())) {
                            String result = parser.getAttributeValue(null, "RESULT");
                            if(result != null && result.length() > 0) {
                                entry.setStatusCode(Integer.parseInt(result));
                            }
                            entry.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                            entry.setNote(parser.getAttributeValue(null, "USERKEY"));
                            String timeString = parser.getAttributeValue(null, "TIMESTAMP");
                            long timestamp = TimeUtils.parseTimestamp(timeString);
                            entry.setTimestamp(timestamp);
                            entry.setMemo(parser.getAttributeValue(null, "NUMBER"));
                            done = true;
                        }
                    } else if(eventType == XmlPullParser.END_DOCUMENT) {
                        done = true;
                    }
                }
            } catch (XmlPullParserException e) {
                // Wrapping fits the IOException-only signature and keeps the parser exception as
                // the cause.
                throw new IOException(e);
            } catch (IOException e) {
                throw e;
            } finally {
                if(reader != null) {
                    reader.close();
                }
            }
            return entry;
        }
    }
}
