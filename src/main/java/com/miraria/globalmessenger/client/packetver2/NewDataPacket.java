/*
 * Builds a request for new data as a fixed, empty MNEWDATA element under USER and reads the reply
 * into a TimestampPacket. The parser takes the first MNEWDATA element, parses its TOTAL attribute
 * as a long and stores it as the timestamp. A nonzero value sets the extension flag and reads the
 * element's text into the decrypt string, while zero clears the flag and reads no text. Both parse
 * methods drop XML and read errors and return the packet as filled so far.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;

import app.messenger.XmlMessage;
import app.messenger.ResponseParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NewDataPacket extends XmlMessage {
    
    public NewDataPacket() {
        super();
    }
    
    @Override
    public String toXmlBody() {
        // The body is a constant string, so every instance sends the same request.
        final StringBuilder xml = new StringBuilder();
        xml.append("<USER><MNEWDATA></MNEWDATA></USER>");
        return xml.toString();
    }
    
    public static class NewDataParser implements ResponseParser<TimestampPacket> {
        @Override
        public TimestampPacket parse(String xml) {
            TimestampPacket entry = new TimestampPacket();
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
                        if("MNEWDATA".equals(parser.getName())) {
                            // TOTAL must be a decimal long such as "0" or "12"; Long.parseLong
                            // throws NumberFormatException for null or non-numeric text.
                            entry.setTimestamp(Long.parseLong(parser.getAttributeValue(null, "TOTAL")));
                            // For example, TOTAL="0" sets the flag to false and leaves the text
                            // unread, while TOTAL="12" sets it to true and reads the text.
                            if(entry.getTimestamp() == 0) {
                                entry.setExtension(false);
                            } else {
                                entry.setExtension(true);
                                // nextText() must run while the parser is still on this start tag,
                                // and it reads up to the matching end tag; a child element inside
                                // MNEWDATA makes it throw XmlPullParserException, which is dropped
                                // below.
                                entry.setDecryptString(parser.nextText());
                            }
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
        public TimestampPacket parse(File file) throws IOException {
            TimestampPacket entry = new TimestampPacket();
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
                        if("MNEWDATA".equals(parser.getName())) {
                            entry.setTimestamp(Long.parseLong(parser.getAttributeValue(null, "TOTAL")));
                            if(entry.getTimestamp() == 0) {
                                entry.setExtension(false);
                            } else {
                                entry.setExtension(true);
                                entry.setDecryptString(parser.nextText());
                            }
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
