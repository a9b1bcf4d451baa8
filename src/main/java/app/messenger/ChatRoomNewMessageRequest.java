/*
 * The outgoing message puts only the room key into the request XML. The nested RoomMessageParser
 * reads the reply, from a string or from a file, into an ExtendedRecord. It stops at the first
 * ROOMNEWMSG element and takes the room key, the RESULT status and the COUNT of messages still
 * left.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Old-protocol CHAT/ROOMNEWMSG: fetches the messages of a room the user has not fetched yet. The
 * answer carries the room key and how many messages are still left (COUNT); while some are left,
 * UnreadCountHandler asks again.
 */
public class ChatRoomNewMessageRequest extends XmlMessage {
    private final String roomKey;

    public ChatRoomNewMessageRequest(String roomKey) {
        this.roomKey = roomKey;
    }

    @Override
    public String toXmlBody() {
        // String.valueOf turns a null key into the text "null" before it is escaped and sent.
        return "<CHAT><ROOMNEWMSG ROOMKEY=\"" + escapeHtml(String.valueOf(roomKey)) + "\"></ROOMNEWMSG></CHAT>";
    }

    public static class RoomMessageParser implements XmlParser<ExtendedRecord> {

        @Override
        public ExtendedRecord parse(String xml) {
            return read(new StringReader(xml));
        }

        @Override
        public ExtendedRecord parse(File file) throws IOException {
            // FileReader throws for a missing file before parsing starts; an opened reader is
            // closed in read's finally block.
            return read(new FileReader(file));
        }

        private ExtendedRecord read(Reader reader) {
            ExtendedRecord record = new ExtendedRecord();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG && "ROOMNEWMSG".equals(parser.getName())) {
                        record.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                        String result = parser.getAttributeValue(null, "RESULT");
                        // A missing RESULT counts as 1; RESULT="0", for example, gives 0.
                        record.setStatusCode(result == null ? 1 : Integer.parseInt(result));
                        String count = parser.getAttributeValue(null, "COUNT");
                        // A missing COUNT means none are left; COUNT="25", for example, gives 25,
                        // so the caller knows more remain.
                        record.setUnreadCount(count == null ? 0L : Long.parseLong(count));
                        break;
                    }
                }
            } catch (XmlPullParserException | IOException | NumberFormatException e) {
                // what was read so far is returned
            } finally {
                // The reader is closed on every path, for a string source and a file source alike.
                try {
                    reader.close();
                } catch (IOException e) {
                    // closed
                }
            }
            return record;
        }
    }
}
