/*
 * Builds the ALARM body that answers a SIP call between two users, and parses a SIPANSWER element
 * back into an AddressedKeyPacket. toXmlBody writes FROM_USERKEY, TO_USERKEY and SIPKEY as escaped
 * attributes. The nested parser reads those three attributes from the first SIPANSWER element,
 * from either a string or a file.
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

public class SipAnswerPacket extends XmlMessage {
    private String fromUserKey;
    private String toUserKey;
    private String sipKey;

    public SipAnswerPacket(String fromUserKey, String toUserKey, String sipKey) {
        this.fromUserKey = fromUserKey;
        this.toUserKey = toUserKey;
        this.sipKey = sipKey;
    }

    @Override
    public String toXmlBody() {
        // Each attribute is followed by a space, so the tag ends with a space before '>', as in
        // <SIPANSWER FROM_USERKEY="a" TO_USERKEY="b" SIPKEY="k" >.
        return "<ALARM><SIPANSWER " +
                "FROM_USERKEY" + "=\"" + escapeHtml(fromUserKey) + "\" " +
                "TO_USERKEY" + "=\"" + escapeHtml(toUserKey) + "\" " +
                "SIPKEY" + "=\"" + escapeHtml(sipKey) + "\" " +
                ">" +
                "</SIPANSWER></ALARM>";
    }

    /**
     * No RESULT attribute is read, so the returned item carries only the three keys; a key missing
     * from the element is stored as the null that getAttributeValue returns.
     */
    public static class SipAnswerParser implements ResponseParser<AddressedKeyPacket> {
        @Override
        public AddressedKeyPacket parse(String body) {
            StringReader reader = null;
            AddressedKeyPacket item = new AddressedKeyPacket();
            try {
                reader = new StringReader(body);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                boolean stop = false;
                // Stops at the first SIPANSWER start tag or the document end. XML and read errors
                // are swallowed, and the item is returned with whatever was set before the
                // failure.
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("SIPANSWER".equals(parser.getName())) {
                            // FROM_USERKEY goes to setId, TO_USERKEY to setLabel and SIPKEY to
                            // setSipKey, mirroring the attribute order of toXmlBody.
                            item.setId(parser.getAttributeValue(null, "FROM_USERKEY"));
                            item.setLabel(parser.getAttributeValue(null, "TO_USERKEY"));
                            item.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
                            stop = true;
                        }
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        stop = true;
                    }
                }
            } catch (XmlPullParserException ignore) {
            } catch (IOException ignore) {
            } finally {
                if (reader != null) {
                    reader.close();
                }
            }

            return item;
        }

        @Override
        public AddressedKeyPacket parse(File input) throws IOException {
            FileReader fileReader = null;
            AddressedKeyPacket item = new AddressedKeyPacket();
            try {
                fileReader = new FileReader(input);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);

                boolean stop = false;
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("SIPANSWER".equals(parser.getName())) {
                            item.setId(parser.getAttributeValue(null, "FROM_USERKEY"));
                            item.setLabel(parser.getAttributeValue(null, "TO_USERKEY"));
                            item.setSipKey(parser.getAttributeValue(null, "SIPKEY"));
                            stop = true;
                        }
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        stop = true;
                    }
                }
            } catch (XmlPullParserException ignore) {
            } catch (IOException ignore) {
            } finally {
                if (fileReader != null) {
                    fileReader.close();
                }
            }

            return item;
        }
    }
}
