/*
 * Reports that a SIP call ended. The packet writes an ALARM/SIPCLOSE element with both user keys,
 * the room key, the duration and the SIP key. SipCloseResponseParser reads the first SIPCLOSE
 * element of a reply, from a string or a file, into a PacketFields object. The parser stops at
 * that element or at end of document and swallows malformed XML and read errors, returning
 * whatever fields were set.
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

public class SipClosePacket extends XmlMessage {

    private String fromUserKey;
    private String toUserKey;
    private String sipKey;
    private String roomKey;
    /**
     * Written as a plain number in DURATION; neither parser reads it back.
     */
    private long duration;

    /**
     * The argument order is from, to, SIP key, room, duration, which differs from the attribute
     * order written by toXmlBody.
     */
    public SipClosePacket (String fromUserKey, String toUserKey, String sipKey, String roomKey, long duration) {
        this.sipKey = sipKey;
        this.fromUserKey = fromUserKey;
        this.toUserKey = toUserKey;
        this.roomKey = roomKey;
        this.duration = duration;
    }

    @Override
    public String toXmlBody() {
        // A null key comes back from escapeAttr as null and is appended as the text null; duration
        // needs no encoding since it is a long.
        StringBuilder xml = new StringBuilder();
        // String values are escaped, so keys containing quotes or & keep the XML well-formed.
        xml.append("<ALARM>")
           .append("<SIPCLOSE ")
           .append("FROM_USERKEY=\"").append(escapeAttr(fromUserKey)).append("\" ")
           .append("TO_USERKEY=\"").append(escapeAttr(toUserKey)).append("\" ")
           .append("ROOMKEY=\"").append(escapeAttr(roomKey)).append("\" ")
           .append("DURATION=\"").append(duration).append("\" ")
           .append("SIPKEY=\"").append(escapeAttr(sipKey)).append("\" ")
           .append(">")
           .append("</SIPCLOSE>")
           .append("</ALARM>");
        return xml.toString();
    }

    /**
     * Null stays null, and anything else goes through htmlEncode, so a key like a&b becomes
     * a&amp;b.
     */
    private static String escapeAttr(String value) {
        if (value == null) {
            return null;
        }
        return TextUtils.htmlEncode(value);
    }

    /**
     * Stores FROM_USERKEY as the third field, TO_USERKEY as the second, SIPKEY as the fourth and
     * ROOMKEY as the room key. DURATION is ignored, and no first field is set here.
     */
    public static class SipCloseResponseParser implements ResponseParser<PacketFields> {

        @Override
        public PacketFields parse(String xmlStr) {
            String xmlRoot = "SIPCLOSE";
            String xmlTagFROM_USERKEY = "FROM_USERKEY";
            String xmlTagTO_USERKEY = "TO_USERKEY";
            String xmlTagROOMKEY = "ROOMKEY";
            String xmlTagSIPKEY = "SIPKEY";

            PacketFields packetFields = new PacketFields();
            boolean done = false;
            StringReader stringReader = null;
            try {
                stringReader = new StringReader(xmlStr);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stringReader);

                // Ends at the first SIPCLOSE start tag or at end of document; any other element,
                // such as an enclosing wrapper, is skipped.
                while (!done) {
                    int eventType = parser.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (xmlRoot.equals(parser.getName())) {
                                // getAttributeValue returns null for an absent attribute, so a
                                // missing key leaves that field null.
                                packetFields.setThird(parser.getAttributeValue(null, xmlTagFROM_USERKEY));
                                packetFields.setSecond(parser.getAttributeValue(null, xmlTagTO_USERKEY));
                                packetFields.setFourth(parser.getAttributeValue(null, xmlTagSIPKEY));
                                packetFields.setRoomKey(parser.getAttributeValue(null, xmlTagROOMKEY));
                                done = true;
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            done = true;
                            break;
                    }
                }
            } catch (XmlPullParserException e) {

            } catch (IOException e) {

            } finally {
                if (stringReader != null) {
                    stringReader.close();
                }
            }
            // Also returned after a swallowed parser or I/O error, carrying the fields set before
            // it.
            return packetFields;
        }

        @Override
        public PacketFields parse(File xmlFile) throws IOException {
            String xmlRoot = "SIPCLOSE";
            String xmlTagFROM_USERKEY = "FROM_USERKEY";
            String xmlTagTO_USERKEY = "TO_USERKEY";
            String xmlTagROOMKEY = "ROOMKEY";
            String xmlTagSIPKEY = "SIPKEY";

            PacketFields packetFields = new PacketFields();
            boolean done = false;
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(xmlFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);

                while (!done) {
                    int eventType = parser.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (xmlRoot.equals(parser.getName())) {
                                packetFields.setThird(parser.getAttributeValue(null, xmlTagFROM_USERKEY));
                                packetFields.setSecond(parser.getAttributeValue(null, xmlTagTO_USERKEY));
                                packetFields.setFourth(parser.getAttributeValue(null, xmlTagSIPKEY));
                                packetFields.setRoomKey(parser.getAttributeValue(null, xmlTagROOMKEY));
                                done = true;
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            done = true;
                            break;
                    }
                }
            } catch (XmlPullParserException e) {

            } catch (IOException e) {

            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }
            return packetFields;
        }
    }
}
