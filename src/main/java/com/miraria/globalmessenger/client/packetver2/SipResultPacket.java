/*
 * Builds a SIPRESULT message under ALARM and reads the SIPRESULT reply into a NameAddressPacket.
 * The constructor keeps sender and receiver user keys, a SIP key, a room key and an integer
 * result, and toXmlBody writes them as attributes. The nested parser reads the first SIPRESULT
 * element of a reply string or file, converts RESULT through parseResult, and stores FROM_USERKEY,
 * TO_USERKEY, SIPKEY and ROOMKEY in the city, address, zip and name slots. Both parse methods drop
 * XML and read errors and return the entry as filled so far.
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

public class SipResultPacket extends XmlMessage {
    
    private String fromUserKey;
    private String toUserKey;
    private String sipKey;
    private String roomKey;
    private int result;
    
    /**
     * The from and to arguments become FROM_USERKEY and TO_USERKEY, and room becomes ROOMKEY.
     */
    public SipResultPacket(String from, String to, String sipKey, int result, String room, String subject, long expires) {
        super();
        this.fromUserKey = from;
        this.toUserKey = to;
        this.sipKey = sipKey;
        this.result = result;
        this.roomKey = room;
    }
    
    @Override
    public String toXmlBody() {
        // result is written as a decimal int, so result 200 gives RESULT="200".
        return "<ALARM><SIPRESULT FROM_USERKEY=\""+fromUserKey+"\" TO_USERKEY=\""+toUserKey+"\" " +
                "SIPKEY=\""+sipKey+"\" ROOMKEY=\""+roomKey+"\" RESULT=\""+result+"\" " +
                "></SIPRESULT></ALARM>";
    }
    
    public static class SipResultParser implements ResponseParser<NameAddressPacket> {
        
        /**
         * Returns 0 for null or empty text and the parsed int otherwise, so "-1" gives -1;
         * non-numeric text throws NumberFormatException.
         */
        private int parseResult(String result) {
            return TextUtils.isEmpty(result) ? 0 : Integer.parseInt(result);
        }
        
        @Override
        public NameAddressPacket parse(String xml) {
            // The entry is created first, so a reply without SIPRESULT returns an entry with
            // nothing set.
            NameAddressPacket entry = new NameAddressPacket();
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
                        if("SIPRESULT".equals(parser.getName())) {
                            // The four keys go into address-style slots: FROM_USERKEY as city,
                            // TO_USERKEY as address, SIPKEY as zip and ROOMKEY as name, so readers
                            // must take them from those slots.
                            entry.setStatusCode(parseResult(parser.getAttributeValue(null, "RESULT")));
                            entry.setCity(parser.getAttributeValue(null, "FROM_USERKEY"));
                            entry.setAddress(parser.getAttributeValue(null, "TO_USERKEY"));
                            entry.setZip(parser.getAttributeValue(null, "SIPKEY"));
                            entry.setName(parser.getAttributeValue(null, "ROOMKEY"));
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
        public NameAddressPacket parse(File file) throws IOException {
            NameAddressPacket entry = new NameAddressPacket();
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
                        if("SIPRESULT".equals(parser.getName())) {
                            entry.setStatusCode(parseResult(parser.getAttributeValue(null, "RESULT")));
                            entry.setCity(parser.getAttributeValue(null, "FROM_USERKEY"));
                            entry.setAddress(parser.getAttributeValue(null, "TO_USERKEY"));
                            entry.setZip(parser.getAttributeValue(null, "SIPKEY"));
                            entry.setName(parser.getAttributeValue(null, "ROOMKEY"));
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
