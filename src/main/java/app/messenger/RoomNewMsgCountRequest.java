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
 * Old-protocol CHAT/ROOMNEWMSGCNT: asks how many messages of a room the user has not fetched
 * yet. The reply's ROOMKEY and COUNT go into an ExtendedRecord; UnreadCountHandler then asks for
 * those messages with ChatRoomNewMessageRequest when the count is positive.
 */
public class RoomNewMsgCountRequest extends XmlMessage {

    private String roomKey;

    public RoomNewMsgCountRequest(String roomKey) {
        this.roomKey = roomKey;
    }

    @Override
    public String toXmlBody() {
        return "<CHAT><ROOMNEWMSGCNT ROOMKEY=\"" + roomKey + "\"></ROOMNEWMSGCNT></CHAT>";
    }

    public static class RoomNewMsgCountParser implements XmlParser<ExtendedRecord> {

        @Override
        public ExtendedRecord parse(String xml) {
            return read(new StringReader(xml));
        }

        @Override
        public ExtendedRecord parse(File file) throws IOException {
            return read(new FileReader(file));
        }

        private ExtendedRecord read(Reader reader) {
            ExtendedRecord record = new ExtendedRecord();
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean done = false;
                while (!done) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG && "ROOMNEWMSGCNT".equals(parser.getName())) {
                        record.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                        try {
                            record.setUnreadCount(Long.parseLong(parser.getAttributeValue(null, "COUNT")));
                        } catch (Exception e) {
                            record.setUnreadCount(0L);
                        }
                        done = true;
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        done = true;
                    }
                }
            } catch (XmlPullParserException e) {
                // keep what was read so far
            } catch (IOException e) {
                // keep what was read so far
            } finally {
                try {
                    reader.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
            return record;
        }
    }
}
