/*
 * Builds the XML request that asks for one chat room by key and parses the reply into a
 * ChatRoomResponse with the status code, room key and member list. toXmlBody produces the outgoing
 * body. ChatRoomResponseParser reads the reply from either a string or a file using the same event
 * loop. It creates one ChatRoomUser per ROOM element and attaches the collected list to the
 * response only when the ROOMONE element closes.
 */
package app.messenger;

import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ChatRoomRequest extends XmlMessage {
    /**
     * Set in the constructor and written into the ROOMKEY attribute.
     */
    private String	roomKey	= null;

    public ChatRoomRequest(String roomKey) {
        this.roomKey = roomKey;
    }

    @Override
    public String toXmlBody() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("<" + "CHAT" + ">");
        // For key "r1" the body is <CHAT><ROOMONE ROOMKEY="r1"></ROOMONE></CHAT>.
        buffer.append("<ROOMONE ROOMKEY=\"" + this.roomKey + "\">");
        buffer.append("</ROOMONE>");
        buffer.append("</" + "CHAT" + ">");
        return buffer.toString();
    }

    public static class ChatRoomResponseParser implements ResponseParser<ChatRoomResponse> {
        @Override
        public ChatRoomResponse parse(String response) {
            // Fields not found in the reply keep their initial values. XML, read or number errors
            // end parsing early, and the partly filled response is returned.
            ChatRoomResponse chatRoomResponse = new ChatRoomResponse();
            Vector<ChatRoomResponse.ChatRoomUser>	users	= new Vector<ChatRoomResponse.ChatRoomUser>();
            ChatRoomResponse.ChatRoomUser chatRoomUser = null;
            StringReader	reader	= null;
            try {
                reader = new StringReader(response);
                XmlPullParser	parser	= Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);
                boolean end = false;
                while (end == false) {
                    int event = parser.next();

                    if (event == XmlPullParser.START_TAG) {
                        // The status code and room key come from attributes of the ROOMONE start
                        // tag.
                        if ("ROOMONE".equals(parser.getName())) {
                            String result = parser.getAttributeValue(null, "RESULT");
                            // A missing or non-numeric RESULT throws NumberFormatException, which
                            // ends parsing and leaves the status code unset.
                            chatRoomResponse.setStatusCode(Integer.parseInt(result));
                            chatRoomResponse.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                        } else if ("ROOM".equals(parser.getName())) {
                            // A reply <ROOMONE RESULT="0" ROOMKEY="r1"><ROOM WHO="u1"
                            // NAME="A"/><ROOM WHO="u2" NAME="B"/></ROOMONE> yields status 0, key
                            // r1 and two users in document order.
                            chatRoomUser = new ChatRoomResponse.ChatRoomUser();
                            chatRoomUser.setUserKey(parser.getAttributeValue(null, "WHO"));
                            chatRoomUser.setName(parser.getAttributeValue(null, "NAME"));
                            users.add(chatRoomUser);
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        // Users are attached only here. If a reply breaks off before ROOMONE
                        // closes, the user list stays unset even when ROOM elements were read.
                        if ("ROOMONE".equals(parser.getName())) {
                            chatRoomResponse.setUsers(users);
                        }
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        end = true;
                    }
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            } finally {
                // Closing in finally releases the reader on a normal end, on a swallowed error,
                // and on an exception that escapes.
                if (reader != null) {
                    reader.close();
                }
            }

            return chatRoomResponse;
        }

        @Override
        public ChatRoomResponse parse(File file) throws IOException {
            ChatRoomResponse	chatRoomResponse	= new ChatRoomResponse();
            Vector<ChatRoomResponse.ChatRoomUser>	users	= new Vector<ChatRoomResponse.ChatRoomUser>();
            ChatRoomResponse.ChatRoomUser chatRoomUser = null;
            FileReader	fileReader	= null;
            try {
                // A missing file throws FileNotFoundException, an IOException. It is swallowed
                // like a parse error, so the caller gets an empty response.
                fileReader = new FileReader(file);
                XmlPullParser	parser	= Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);
                boolean end = false;
                while (end == false) {
                    int event = parser.next();

                    if (event == XmlPullParser.START_TAG) {
                        if ("ROOMONE".equals(parser.getName())) {
                            String result = parser.getAttributeValue(null, "RESULT");
                            chatRoomResponse.setStatusCode(Integer.parseInt(result));
                            chatRoomResponse.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                        } else if ("ROOM".equals(parser.getName())) {
                            chatRoomUser = new ChatRoomResponse.ChatRoomUser();
                            chatRoomUser.setUserKey(parser.getAttributeValue(null, "WHO"));
                            chatRoomUser.setName(parser.getAttributeValue(null, "NAME"));
                            users.add(chatRoomUser);
                        }
                    } else if (event == XmlPullParser.END_TAG) {
                        if ("ROOMONE".equals(parser.getName())) {
                            chatRoomResponse.setUsers(users);
                        }
                    } else if (event == XmlPullParser.END_DOCUMENT) {
                        end = true;
                    }
                }
            } catch (XmlPullParserException e) {
            } catch (IOException e) {
            } catch (NumberFormatException e) {
            } finally {
                if (fileReader != null) {
                    // Closing a FileReader can itself throw IOException, which is what the
                    // method's throws clause lets escape.
                    fileReader.close();
                }
            }

            return chatRoomResponse;
        }
    }
}
