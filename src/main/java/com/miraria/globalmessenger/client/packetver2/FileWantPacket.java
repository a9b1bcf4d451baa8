/*
 * Builds a request for a file tied to a numbered message in a room and reads the MFILEWANT reply
 * into a FolderNameEntry. The constructor stores a room key, number and timestamp, and toXmlBody
 * emits them as MFILEWANT attributes under FILE. The nested parser finds the first MFILEWANT
 * element in a reply string or file and maps RESULT to the status code (0 when missing or empty),
 * TIMESTAMP through TimeUtils.parseTimestamp, ROOMKEY to the folder key, FILEKEY to the name and
 * NUMBER to the number. Both parse methods drop XML and read errors and return the entry as filled
 * so far.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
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

public class FileWantPacket extends XmlMessage {
    
    private String roomKey;
    private String number;
    private long timestamp;
    
    /**
     * The roomNumber argument becomes the NUMBER attribute.
     */
    public FileWantPacket(String roomKey, String roomNumber, long timestamp) {
        super();
        this.timestamp = timestamp;
        this.roomKey = roomKey;
        this.number = roomNumber;
    }
    
    @Override
    public String toXmlBody() {
        // XML allows the space before the start tag's closing >; for example roomKey R1, number 5
        // and timestamp 42 give <FILE><MFILEWANT TIMESTAMP="42" ROOMKEY="R1" NUMBER="5"
        // ></MFILEWANT></FILE>.
        return "<FILE><MFILEWANT TIMESTAMP=\""+timestamp+"\" ROOMKEY=\""+roomKey+"\" " +
                "NUMBER=\""+number+"\" ></MFILEWANT></FILE>";
    }
    
    /**
     * The reply carries a FILEKEY attribute that the request does not send, and the parser keeps
     * it in the entry's name field.
     */
    public static class FileWantParser implements ResponseParser<FolderNameEntry> {
        @Override
        public FolderNameEntry parse(String xml) {
            // The entry is created first, so a reply without MFILEWANT returns an entry with
            // nothing set.
            FolderNameEntry entry = new FolderNameEntry();
            StringReader reader = null;
            try {
                reader = new StringReader(xml);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean done = false;
                while (!done) {
                    int eventType = parser.next();
                    if(eventType == XmlPullParser.START_TAG) {
                        // The match is case-sensitive, so only an element spelled exactly
                        // MFILEWANT is read.
                        if("MFILEWANT".equals(parser.getName())) {
                            String result = parser.getAttributeValue(null, "RESULT");
                            // Both null and "" count as empty, giving status 0; RESULT="7" gives
                            // 7.
                            if(TextUtils.isEmpty(result)) {
                                entry.setStatusCode(0);
                            } else {
                                entry.setStatusCode(Integer.parseInt(result));
                            }
                            // An absent TIMESTAMP passes null to TimeUtils.parseTimestamp, and its
                            // result is stored unchanged.
                            String timeString = parser.getAttributeValue(null, "TIMESTAMP");
                            long timestamp = TimeUtils.parseTimestamp(timeString);
                            entry.setTimestamp(timestamp);
                            // ROOMKEY is stored through setFolderKey, FILEKEY through setName and
                            // NUMBER through setNumber, so the room key lives in the folder-key
                            // slot.
                            entry.setFolderKey(parser.getAttributeValue(null, "ROOMKEY"));
                            entry.setName(parser.getAttributeValue(null, "FILEKEY"));
                            entry.setNumber(parser.getAttributeValue(null, "NUMBER"));
                            // Only the first matching element is read
                            done = true;
                        }
                    } else if(eventType == XmlPullParser.END_DOCUMENT) {
                        done = true;
                    }
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                if(reader != null) {
                    reader.close();
                }
            }
            return entry;
        }

        @Override
        public FolderNameEntry parse(File file) throws IOException {
            FolderNameEntry entry = new FolderNameEntry();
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
                        if("MFILEWANT".equals(parser.getName())) {
                            String result = parser.getAttributeValue(null, "RESULT");
                            if(TextUtils.isEmpty(result)) {
                                entry.setStatusCode(0);
                            } else {
                                entry.setStatusCode(Integer.parseInt(result));
                            }
                            String timeString = parser.getAttributeValue(null, "TIMESTAMP");
                            long timestamp = TimeUtils.parseTimestamp(timeString);
                            entry.setTimestamp(timestamp);
                            entry.setFolderKey(parser.getAttributeValue(null, "ROOMKEY"));
                            entry.setName(parser.getAttributeValue(null, "FILEKEY"));
                            entry.setNumber(parser.getAttributeValue(null, "NUMBER"));
                            done = true;
                        }
                    } else if(eventType == XmlPullParser.END_DOCUMENT) {
                        done = true;
                    }
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } finally {
                if(reader != null) {
                    reader.close();
                }
            }
            return entry;
        }
    }
}
