/*
 * Builds a request that applies one tag to a list of rooms, and parses the ROOMTAG reply into a
 * NamedListPacket. toXmlBody writes, inside USER, a ROOMTAG element with the TAG attribute and one
 * self-closing ROOM child per key. The nested parser reads to the end of the document, taking the
 * status and tag from ROOMTAG and collecting every non-empty ROOM KEY into a list that is set on
 * the item at the end.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomTagPacket extends XmlMessage {
    private String tag;
    private ArrayList<String> roomKeys;

    /**
     * The list is stored by reference, not copied, so later changes to it show up in toXmlBody.
     */
    public RoomTagPacket(ArrayList<String> roomKeys, String tag) {
        this.tag = tag;
        this.roomKeys = roomKeys;
    }

    @Override
    public String toXmlBody() {
        final StringBuilder xml = new StringBuilder();
        xml.append("<USER>");

        xml.append("<ROOMTAG");
        xml.append(" TAG=\"").append(escapeHtml(tag)).append("\"");
        xml.append(">");

        // Keys are written in list order. An empty list gives <ROOMTAG TAG="..."></ROOMTAG> with
        // no children, and a null list throws NullPointerException at this loop.
        for (String key : roomKeys) {
            xml.append("<ROOM KEY=\"").append(escapeHtml(key)).append("\"/>");
        }

        xml.append("</ROOMTAG>");
        xml.append("</USER>");

        return xml.toString();
    }

    public static class RoomTagParser implements ResponseParser<NamedListPacket> {

        /**
         * Null, empty or non-numeric text gives 0; for example, "3" gives 3 and "x" gives 0.
         */
        private int getInt(String value) {
            if (TextUtils.isEmpty(value)) {
                return 0;
            } else {
                try {
                    return Integer.parseInt(value);
                } catch (Exception e) {
                    return 0;
                }
            }
        }

        @Override
        public NamedListPacket parse(File input) throws IOException {
            FileReader fileReader = null;
            NamedListPacket item = new NamedListPacket();
            ArrayList<String> rooms = new ArrayList<String>();
            try {
                fileReader = new FileReader(input);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);

                boolean stop = false;
                // There is no early stop: the loop runs to END_DOCUMENT so that every ROOM element
                // is gathered. If several ROOMTAG elements appear, the last one's RESULT and TAG
                // overwrite the earlier ones.
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("ROOMTAG".equals(parser.getName())) {
                            item.setStatusCode(getInt(parser.getAttributeValue(null, "RESULT")));
                            item.setName(parser.getAttributeValue(null, "TAG"));
                        } else if ("ROOM".equals(parser.getName())) {
                            // ROOM elements are matched anywhere in the document, not only inside
                            // ROOMTAG. Null or empty KEY values are dropped, so <ROOM KEY=""/>
                            // adds nothing.
                            String key = parser.getAttributeValue(null, "KEY");
                            if (!TextUtils.isEmpty(key)) {
                                rooms.add(key);
                            }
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

            // This runs after the try block, so even after a parse error the item receives the
            // keys read before the error, which may be an empty list.
            item.setList(rooms);
            return item;
        }

        @Override
        public NamedListPacket parse(String body) {
            StringReader reader = null;
            NamedListPacket item = new NamedListPacket();
            ArrayList<String> rooms = new ArrayList<String>();

            try {
                reader = new StringReader(body);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                boolean stop = false;
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("ROOMTAG".equals(parser.getName())) {
                            item.setStatusCode(getInt(parser.getAttributeValue(null, "RESULT")));
                            item.setName(parser.getAttributeValue(null, "TAG"));
                        } else if ("ROOM".equals(parser.getName())) {
                            String key = parser.getAttributeValue(null, "KEY");
                            if (!TextUtils.isEmpty(key)) {
                                rooms.add(key);
                            }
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

            item.setList(rooms);
            return item;
        }
    }
}
