/*
 * Reads an XML file-request message, from a string or a file, into a PacketData. Both parse
 * methods run the same pull loop. Attributes of the MFILEREQ element fill the packet's fields, the
 * text of a THUMBNAIL element is decoded into the payload, and reading stops at the closing FILE
 * tag or at the document end. XML and read errors end the loop quietly, so the caller gets
 * whatever fields were set before the error.
 */
package app.messenger;

import android.text.TextUtils;
import android.util.Xml;

import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileRequestParser implements ResponseParser<PacketData> {
    // MFILEREQ keys
    private static final String CONTENT_MESSAGE = "MFILEREQ";
    private static final String KEY = "FILEKEY";
    private static final String ROOM_KEY = "ROOMKEY";
    private static final String SIZE = "SIZE";
    private static final String FILE_NAME = "NAME";
    private static final String SENDER_NAME = "SENDER";
    private static final String FILE_TYPE = "FILETYPE";
    private static final String IP_ADDRESS = "IP";
    private static final String PORT = "PORT";
    private static final String TIME_SEND = "TIME";
    private static final String THUMBNAIL = "THUMBNAIL";

    public FileRequestParser() {
    }

    /**
     * A null data throws NullPointerException from the StringReader constructor, which none of the
     * catches below handle.
     */
    @Override
    public PacketData parse(String data) {
        StringReader reader = null;

        PacketData packet = new PacketData();

        try {
            reader = new StringReader(data);

            XmlPullParser parser = Xml.newPullParser();

            // With namespace processing off, element and attribute names are matched exactly as
            // written, prefix included.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            boolean endDocument = false;

            while (!endDocument) {
                // Any other event, such as text between elements, falls through every branch and
                // the loop reads on.
                int type = parser.next();

                if (type == XmlPullParser.START_TAG) {
                    String name = parser.getName();

                    if (CONTENT_MESSAGE.equals(name)) {
                        // Attributes are read by name with no namespace, and an absent one gives
                        // null, which is handed to the setter as it is.
                        packet.setTitle(parser.getAttributeValue(null, KEY));
                        packet.setRoomKey(parser.getAttributeValue(null, ROOM_KEY));
                        // SIZE must be present and numeric. Long.parseLong throws
                        // NumberFormatException on null or on text such as "12kB", and because no
                        // catch here handles it, the exception leaves parse.
                        packet.setTimestamp(Long.parseLong(parser.getAttributeValue(null, SIZE)));
                        String name1;
                        try {
                            // The name is URL-decoded as UTF-8, so "my%20file.txt" and
                            // "my+file.txt" both become "my file.txt". A malformed escape such as
                            // "50%.txt" throws IllegalArgumentException, and the raw attribute is
                            // kept instead.
                            name1 = parser.getAttributeValue(null, FILE_NAME) == null ? null : URLDecoder.decode(parser.getAttributeValue(null, FILE_NAME), "utf-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            name1 = parser.getAttributeValue(null, FILE_NAME);
                        }
                        packet.setFileName(name1);
                        packet.setRoomName(parser.getAttributeValue(null, SENDER_NAME));
                        packet.setSenderName(parser.getAttributeValue(null, FILE_TYPE));
                        packet.setIp(parser.getAttributeValue(null, IP_ADDRESS));
                        packet.setPort(parser.getAttributeValue(null, PORT));
                        packet.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, TIME_SEND)));
                    } else if (THUMBNAIL.equals(name)) {
                        // nextText reads the element's text and moves to its end tag; empty or
                        // missing text stores a null payload and skips decoding.
                        String testText = parser.nextText();

                        if (TextUtils.isEmpty(testText)) {
                            packet.setPayload((byte[]) null);
                        } else {
                            packet.setPayload(HangulViewUtils.decodeBytes(testText));
                        }
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    // The closing FILE tag ends parsing even when more content follows in the
                    // input.
                    if ("FILE".equals(parser.getName())) {
                        break;
                    }
                } else if (type == XmlPullParser.END_DOCUMENT) {
                    endDocument = true;
                }
            }
        } catch (XmlPullParserException e) {
            // keep what was read so far
        } catch (IOException e) {
            // keep what was read so far
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return packet;
    }

    @Override
    public PacketData parse(File file) throws IOException {
        FileReader reader = null;
        PacketData packet = new PacketData();

        try {
            reader = new FileReader(file);

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            boolean endDocument = false;

            while (!endDocument) {
                int type = parser.next();
                String tag = null;

                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();

                    if (CONTENT_MESSAGE.equals(tag)) {
                        packet.setTitle(parser.getAttributeValue(null, KEY));
                        packet.setRoomKey(parser.getAttributeValue(null, ROOM_KEY));
                        packet.setTimestamp(Long.parseLong(parser.getAttributeValue(null, SIZE)));
                        String name;
                        try {
                            name = parser.getAttributeValue(null, FILE_NAME) == null ? null : URLDecoder.decode(parser.getAttributeValue(null, FILE_NAME), "utf-8");
                        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                            name = parser.getAttributeValue(null, FILE_NAME);
                        }
                        packet.setFileName(name);
                        packet.setRoomName(parser.getAttributeValue(null, SENDER_NAME));
                        packet.setSenderName(parser.getAttributeValue(null, FILE_TYPE));
                        packet.setIp(parser.getAttributeValue(null, IP_ADDRESS));
                        packet.setPort(parser.getAttributeValue(null, PORT));
                        packet.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, TIME_SEND)));
                    } else if (THUMBNAIL.equals(tag)) {
                        String testText = parser.nextText();

                        if (TextUtils.isEmpty(testText)) {
                            packet.setPayload((byte[]) null);
                        } else {
                            packet.setPayload(HangulViewUtils.decodeBytes(testText));
                        }
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if ("FILE".equals(parser.getName())) {
                        break;
                    }
                } else if (type == XmlPullParser.END_DOCUMENT) {
                    endDocument = true;
                }
            }
        } catch (XmlPullParserException e) {
            // keep what was read so far
        } catch (IOException e) {
            // keep what was read so far
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return packet;
    }
}
