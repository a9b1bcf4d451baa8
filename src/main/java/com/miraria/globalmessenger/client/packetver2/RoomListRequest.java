/*
 * Builds a CHAT/ROOMLIST request body from a status time, and its nested RoomListParser turns the
 * reply into a MessageListPacket. The request always sends an empty ROOMKEY, and sends STATUSTIME
 * empty when the time is 0 or below. The parser walks the reply with an XmlPullParser. ROOMLIST
 * supplies OLDROOMTIME, each ROOM becomes a MessageItem and each LEAVED a bare ItemBase, and both
 * go in document order into one list. The largest STATUSTIME seen becomes the packet's page index.
 * Parsing stops at the ROOMLIST end tag or end of document, and the list is attached even after a
 * swallowed XML or I/O error.
 */
package com.miraria.globalmessenger.client.packetver2;

import android.text.TextUtils;
import android.util.Xml;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Collections;
import java.util.Vector;

import app.messenger.ResponseParser;
import app.messenger.XmlMessage;

import com.miraria.globalmessenger.util.TimeUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RoomListRequest extends XmlMessage {
    /**
     * Written into STATUSTIME; a value of 0 or less is sent as an empty attribute.
     */
    private long statusTime;
    /**
     * Private, with no setter and not set by the constructor, so every request carries ROOMKEY="".
     */
    private String roomKey = "";

    public RoomListRequest(long statusTime) {
        this.statusTime = statusTime;
    }

    @Override
    public String toXmlBody() {
        // For statusTime 42 this yields <CHAT><ROOMLIST ROOMKEY="" STATUSTIME="42"
        // ></ROOMLIST></CHAT>; for 0 or -1 it yields STATUSTIME="" instead.
        StringBuilder sb = new StringBuilder();
        sb.append("<CHAT>")
                .append("<ROOMLIST ROOMKEY=\"").append(roomKey).append("\"")
                .append(" STATUSTIME")
                .append("=\"").append(statusTime <= 0 ? "" : statusTime).append("\" >")
                .append("</ROOMLIST>")
                .append("</CHAT>");
        return sb.toString();
    }


    /**
     * Has no fields; both overloads share the same event loop and helpers and differ only in the
     * reader they feed the parser.
     */
    public static class RoomListParser implements ResponseParser<MessageListPacket> {
        @Override
        public MessageListPacket parse(String data) {
            // Created before the try so a caller always gets a packet, possibly with an empty item
            // list.
            MessageListPacket response = new MessageListPacket();

            Vector<MessageListPacket.ItemBase> list = new Vector<>();

            StringReader stringReader = null;
            try {
                stringReader = new StringReader(data);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stringReader);

                // Declared outside the loop, but each ROOM or LEAVED start tag assigns a fresh
                // object, so nothing carries over between elements.
                MessageListPacket.MessageItem messageItem = null;
                MessageListPacket.ItemBase leaveItem = null;

                for (boolean done = false; !done; ) {
                    int eventType = parser.next();
                    String name;

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();

                            // OLDROOMTIME absent or empty gives 0; a non-numeric value throws
                            // NumberFormatException from parseLongOrZero, which the catch clauses
                            // below do not take.
                            if ("ROOMLIST".equals(name)) {
                                String attr = parser.getAttributeValue(null, "OLDROOMTIME");
                                response.setOldRoomTime(parseLongOrZero(attr));
                            } else if ("ROOM".equals(name)) {
                                String attr;

                                // Each ROOM becomes a new MessageItem; string attributes are
                                // stored as read, null when absent, through setters whose names do
                                // not always match the attribute names.
                                messageItem = new MessageListPacket.MessageItem();

                                attr = parser.getAttributeValue(null, "ROOMKEY");
                                messageItem.setRoomKey(attr);

                                attr = parser.getAttributeValue(null, "NAME");
                                messageItem.setSender(attr);

                                attr = parser.getAttributeValue(null, "USERS");
                                messageItem.setUsers(attr);

                                // Order matters: splitCsv reads getSubject() at this point, so it
                                // sees only what the earlier setters on this item have stored.
                                messageItem.setTags(splitCsv(messageItem.getSubject()));

                                attr = parser.getAttributeValue(null, "LAST_MESSAGE_NUMBER");
                                messageItem.setBody(attr);

                                attr = parser.getAttributeValue(null, "SENDERKEY");
                                messageItem.setNote(attr);

                                attr = parser.getAttributeValue(null, "LASTTIME");
                                messageItem.setSequence(TimeUtils.parseTimestamp(attr));

                                attr = parser.getAttributeValue(null, "MSG");
                                messageItem.setLabel(attr);

                                attr = parser.getAttributeValue(null, "IREAD");
                                // IREAD has no fallback: an absent or non-numeric value makes
                                // Integer.parseInt throw NumberFormatException, which leaves parse
                                // because only XML and I/O exceptions are caught.
                                messageItem.setType(Integer.parseInt(attr));

                                attr = parser.getAttributeValue(null, "UNREAD");
                                // UNREAD, LIVECHAT, GUESTCHAT, ALERTROOM and FIRECHAT give 0 when
                                // absent or empty, but throw on non-numeric text because these
                                // helpers have no catch.
                                messageItem.setUnreadCount(parseLongOrZero(attr));

                                attr = parser.getAttributeValue(null, "LIVECHAT");
                                messageItem.setLiveChat(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "GUESTCHAT");
                                messageItem.setLevel(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "ALIAS");
                                messageItem.setAlias(attr);

                                attr = parser.getAttributeValue(null, "PRIVATEALIAS");
                                messageItem.setOwner(attr);

                                attr = parser.getAttributeValue(null, "PUBLICALIAS");
                                messageItem.setPublicAlias(attr);

                                attr = parser.getAttributeValue(null, "TYPE");
                                messageItem.setUrl(attr);

                                attr = parser.getAttributeValue(null, "ALERTROOM");
                                messageItem.setCount(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "FIRECHAT");
                                messageItem.setFireChat(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "FAVORITEROOM");
                                // FAVORITEROOM and IS_DELETED go through parseIntSafely, so
                                // absent, empty or malformed values all become 0 rather than
                                // throwing.
                                messageItem.setStatus(parseIntSafely(attr));

                                attr = parser.getAttributeValue(null, "GROUPSIPNUMBER");
                                messageItem.setLink(attr);

                                attr = parser.getAttributeValue(null, "FIREROOMCODE");
                                messageItem.setFireRoomCode(attr);

                                attr = parser.getAttributeValue(null, "FIREROOMGPS");
                                messageItem.setCode(attr);

                                attr = parser.getAttributeValue(null, "TAG");
                                messageItem.setMemo(attr);

                                attr = parser.getAttributeValue(null, "IS_DELETED");
                                messageItem.setDeleted(parseIntSafely(attr));

                                list.add(messageItem);

                                // Keeps a running maximum over ROOM and LEAVED elements: starting
                                // from 0, STATUSTIME values 5, 9 and 7 leave the page index at 9,
                                // and a missing STATUSTIME counts as 0 and never lowers it.
                                long pageIndex = response.getPageIndex();
                                long sequence = parseLongOrZero(parser.getAttributeValue(null, "STATUSTIME"));
                                if (pageIndex < sequence) {
                                    response.setPageIndex(sequence);
                                }
                            } else if ("LEAVED".equals(name)) {
                                // A LEAVED element carries only its room key; it shares the list
                                // with the MessageItems and differs from them by class.
                                leaveItem = new MessageListPacket.ItemBase();

                                String attr = parser.getAttributeValue(null, "ROOMKEY");
                                leaveItem.setRoomKey(attr);
                                list.add(leaveItem);

                                long pageIndex = response.getPageIndex();
                                long sequence = parseLongOrZero(parser.getAttributeValue(null, "STATUSTIME"));
                                if (pageIndex < sequence) {
                                    response.setPageIndex(sequence);
                                }
                            }
                            break;
                        // Elements after the ROOMLIST end tag are never read, even if the document
                        // continues.
                        case XmlPullParser.END_TAG:
                            name = parser.getName();

                            if ("ROOMLIST".equals(name)) {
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
                if (stringReader != null) stringReader.close();
            }

            // Runs after finally, so any items parsed before a swallowed XML or I/O error are
            // still returned.
            response.setItems(list);

            return response;
        }

        /**
         * Splits on commas. "a,b" gives [a, b], and null or "" gives an empty vector. ",a" also
         * gives an empty vector because the first piece is "", and "," gives an empty array
         * because String.split drops trailing empty pieces. "a,,b" keeps the middle "".
         */
        private Vector<String> splitCsv(String X) {
            Vector<String> ary = new Vector<>();
            String ar[] = null;

            if (TextUtils.isEmpty(X)) return ary;

            ar = X.split(",");

            if (ar != null) {
                if (ar.length > 0 && !ar[0].equals("")) {
                    Collections.addAll(ary, ar);
                }
            }

            return ary;
        }

        /**
         * Unlike the helper of the same name in CompanyUserXmlParser this has no catch: null or ""
         * gives 0, "x" throws NumberFormatException.
         */
        private int parseIntOrZero(String value) {
            if (TextUtils.isEmpty(value)) return 0;
            return Integer.parseInt(value);
        }

        /**
         * Any failure, including Integer.parseInt(null) or "", gives 0; "12" gives 12.
         */
        private int parseIntSafely(String value) {
            try {
                return Integer.parseInt(value);
            } catch (Exception ignored) {
                return 0;
            }
        }

        /**
         * Null or empty gives 0; other text must be a decimal long or NumberFormatException is
         * thrown.
         */
        private long parseLongOrZero(String value) {
            if (TextUtils.isEmpty(value)) return 0;
            return Long.parseLong(value);
        }

        @Override
        public MessageListPacket parse(File file) throws IOException {
            MessageListPacket response = new MessageListPacket();

            Vector<MessageListPacket.ItemBase> list = new Vector<>();

            FileReader fileReader = null;
            try {
                fileReader = new FileReader(file);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);

                MessageListPacket.MessageItem messageItem = null;
                MessageListPacket.ItemBase leaveItem = null;

                for (boolean done = false; !done; ) {
                    int eventType = parser.next();
                    String name;

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();

                            if ("ROOMLIST".equals(name)) {
                                String attr = parser.getAttributeValue(null, "OLDROOMTIME");
                                response.setOldRoomTime(parseLongOrZero(attr));
                            } else if ("ROOM".equals(name)) {
                                String attr;

                                messageItem = new MessageListPacket.MessageItem();

                                attr = parser.getAttributeValue(null, "ROOMKEY");
                                messageItem.setRoomKey(attr);

                                attr = parser.getAttributeValue(null, "NAME");
                                messageItem.setSender(attr);

                                attr = parser.getAttributeValue(null, "USERS");
                                messageItem.setUsers(attr);

                                messageItem.setTags(splitCsv(messageItem.getSubject()));

                                attr = parser.getAttributeValue(null, "LAST_MESSAGE_NUMBER");
                                messageItem.setBody(attr);

                                attr = parser.getAttributeValue(null, "SENDERKEY");
                                messageItem.setNote(attr);

                                attr = parser.getAttributeValue(null, "LASTTIME");
                                messageItem.setSequence(TimeUtils.parseTimestamp(attr));

                                attr = parser.getAttributeValue(null, "MSG");
                                messageItem.setLabel(attr);

                                attr = parser.getAttributeValue(null, "IREAD");
                                messageItem.setType(Integer.parseInt(attr));

                                attr = parser.getAttributeValue(null, "UNREAD");
                                messageItem.setUnreadCount(parseLongOrZero(attr));

                                attr = parser.getAttributeValue(null, "LIVECHAT");
                                messageItem.setLiveChat(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "GUESTCHAT");
                                messageItem.setLevel(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "ALIAS");
                                messageItem.setAlias(attr);

                                attr = parser.getAttributeValue(null, "PRIVATEALIAS");
                                messageItem.setOwner(attr);

                                attr = parser.getAttributeValue(null, "PUBLICALIAS");
                                messageItem.setPublicAlias(attr);

                                attr = parser.getAttributeValue(null, "TYPE");
                                messageItem.setUrl(attr);

                                attr = parser.getAttributeValue(null, "ALERTROOM");
                                messageItem.setCount(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "FIRECHAT");
                                messageItem.setFireChat(parseIntOrZero(attr));

                                attr = parser.getAttributeValue(null, "FAVORITEROOM");
                                messageItem.setStatus(parseIntSafely(attr));

                                attr = parser.getAttributeValue(null, "GROUPSIPNUMBER");
                                messageItem.setLink(attr);

                                attr = parser.getAttributeValue(null, "FIREROOMCODE");
                                messageItem.setFireRoomCode(attr);

                                attr = parser.getAttributeValue(null, "FIREROOMGPS");
                                messageItem.setCode(attr);

                                attr = parser.getAttributeValue(null, "TAG");
                                messageItem.setMemo(attr);

                                attr = parser.getAttributeValue(null, "IS_DELETED");
                                messageItem.setDeleted(parseIntSafely(attr));

                                list.add(messageItem);

                                long pageIndex = response.getPageIndex();
                                long sequence = parseLongOrZero(parser.getAttributeValue(null, "STATUSTIME"));
                                if (pageIndex < sequence) {
                                    response.setPageIndex(sequence);
                                }
                            } else if ("LEAVED".equals(name)) {
                                leaveItem = new MessageListPacket.ItemBase();

                                String attr = parser.getAttributeValue(null, "ROOMKEY");
                                leaveItem.setRoomKey(attr);
                                list.add(leaveItem);

                                long pageIndex = response.getPageIndex();
                                long sequence = parseLongOrZero(parser.getAttributeValue(null, "STATUSTIME"));
                                if (pageIndex < sequence) {
                                    response.setPageIndex(sequence);
                                }
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            name = parser.getName();

                            if ("ROOMLIST".equals(name)) {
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
                if (fileReader != null) fileReader.close();
            }

            response.setItems(list);

            return response;
        }
    }
}
