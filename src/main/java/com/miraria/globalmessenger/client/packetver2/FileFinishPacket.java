/*
 * Builds the XML body that reports a finished HTTP file transfer, and parses the server's reply
 * into a FileRequestPacket2. The constructor stores the transfer fields and normalises the
 * receiver list. toXmlBody writes those fields as attributes of one HTTPFILEFINISH element inside
 * FILE. The nested parser is independent of any packet instance and reads the first HTTPFILEFINISH
 * element of a reply, from either a file or a string.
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

public class FileFinishPacket extends XmlMessage {
    private String sender, fileKey, number;
    private long size;
    private String roomKey, fileType, path, name, receiver;
    private String serverFilePath, serverFileName;
    /**
     * download selects TYPE="DOWNLOAD" when true and TYPE="UPLOAD" when false in the body.
     */
    private boolean download;
    /**
     * time is always written as a plain number, while recordingTime is written only when it is
     * greater than zero.
     */
    private long time, recordingTime;

    /**
     * A finish notice with no file fields set (the service's plain finish call).
     */
    public FileFinishPacket() {
        // Delegates with empty strings, zero size and times, and download false. The empty
        // receiver becomes "|", and RECORDINGTIME is left out of the body because recordingTime is
        // 0.
        this("", "", 0, "", "", "", "", "", "", "", false, null, "", 0, 0);
    }

    /**
     * Stores every field as given except receiver, which is forced to end in a '|' separator.
     */
    public FileFinishPacket(String sender, String fileKey, long size, String roomKey, String fileType, String path, String name, String receiver,
                            String serverFilePath, String serverFileName,
                            boolean download, String info1, String number, long time, long recordingTime) {
        this.sender = sender;
        this.fileKey = fileKey;
        this.size = size;
        this.roomKey = roomKey;
        this.fileType = fileType;

        this.path = path;
        this.name = name;
        // Null or empty becomes "|", "a" becomes "a|", and "a|b|" is kept as is, so the trailing
        // separator is never doubled.
        if (TextUtils.isEmpty(receiver)) {
            this.receiver = "|";
        } else {
            if (receiver.endsWith("|")) {
                this.receiver = receiver;
            } else {
                this.receiver = receiver + "|";
            }
        }
        this.serverFilePath = serverFilePath;
        this.serverFileName = serverFileName;
        this.download = download;
        this.number = number;
        this.time = time;
        this.recordingTime = recordingTime;
    }

    @Override
    public String toXmlBody() {
        final StringBuilder xml = new StringBuilder();
        xml.append("<FILE>");
        // Attribute order is fixed. SIZE and TIME are written as decimal numbers without escaping,
        // while each string field goes through escapeHtml.
        xml.append("<HTTPFILEFINISH ");
        xml.append("SENDER").append("=\"").append(escapeHtml(sender)).append("\" ");
        xml.append("FILEKEY").append("=\"").append(escapeHtml(fileKey)).append("\" ");
        xml.append("NUMBER").append("=\"").append(escapeHtml(number)).append("\" ");
        xml.append("SIZE").append("=\"").append(size).append("\" ");
        xml.append("ROOMKEY").append("=\"").append(escapeHtml(roomKey)).append("\" ");
        xml.append("FILETYPE").append("=\"").append(escapeHtml(fileType)).append("\" ");
        xml.append("PATH").append("=\"").append(escapeHtml(path)).append("\" ");
        xml.append("NAME").append("=\"").append(escapeHtml(name)).append("\" ");
        xml.append("RECVER").append("=\"").append(TextUtils.isEmpty(receiver) ? "" : escapeHtml(receiver)).append("\" ");
        xml.append("SERVERFILEPATH").append("=\"").append(escapeHtml(serverFilePath)).append("\" ");
        xml.append("TIME").append("=\"").append(time).append("\" ");
        xml.append("SERVERFILENAME").append("=\"").append(escapeHtml(serverFileName)).append("\" ");
        // TYPE closes without a trailing space so the optional RECORDINGTIME can add its own
        // leading space; for example, recordingTime 5000 gives ...TYPE="UPLOAD"
        // RECORDINGTIME="5000">.
        xml.append("TYPE").append("=\"").append(download ? "DOWNLOAD" : "UPLOAD").append("\"");
        if (recordingTime > 0) xml.append(" RECORDINGTIME=\"").append(recordingTime).append("\"");
        xml.append(">");
        xml.append("</HTTPFILEFINISH>");
        xml.append("</FILE>");

        return xml.toString();
    }

    /**
     * Reads an HTTPFILEFINISH reply into a freshly created FileRequestPacket2, whose fields stay
     * unset when the element is absent or the XML fails to parse.
     */
    public static class FileFinishParser implements ResponseParser<FileRequestPacket2> {

        /**
         * Null or empty text gives 0, and any text Integer.parseInt rejects also gives 0; for
         * example, "12" gives 12 and "abc" gives 0.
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

        /**
         * Null or empty text gives 0. Other text goes straight to Long.parseLong, so a non-numeric
         * value throws NumberFormatException out of parse, because neither catch block handles
         * that type.
         */
        private long getLong(String value) {
            if (TextUtils.isEmpty(value)) {
                return 0;
            } else {
                return Long.parseLong(value);
            }
        }

        @Override
        public FileRequestPacket2 parse(File input) throws IOException {
            FileReader fileReader = null;
            FileRequestPacket2 item = new FileRequestPacket2();
            try {
                fileReader = new FileReader(input);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);

                boolean stop = false;
                // Pulls events until the first HTTPFILEFINISH start tag or the document end, so
                // later elements are never read.
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("HTTPFILEFINISH".equals(parser.getName())) {
                            // RESULT becomes the status code and CLOUDDISK the result code; each
                            // is 0 when missing or malformed.
                            item.setStatusCode(getInt(parser.getAttributeValue(null, "RESULT")));
                            item.setResultCode(getInt(parser.getAttributeValue(null, "CLOUDDISK")));

                            // Attributes map onto setters as follows: FILEKEY to setName, HOSTNAME
                            // to setHost, NUMBER to setIp, ROOMKEY to setChatRoomKey and
                            // SERVERPATH to setRoomKey. RECEIVER is read but handed to
                            // ignoreValue.
                            item.setName(parser.getAttributeValue(null, "FILEKEY"));
                            item.setHost(parser.getAttributeValue(null, "HOSTNAME"));
                            item.setIp(parser.getAttributeValue(null, "NUMBER"));

                            item.setChatRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                            item.setServerFileName(parser.getAttributeValue(null, "SERVERFILENAME"));
                            item.setRoomKey(parser.getAttributeValue(null, "SERVERPATH"));
                            item.ignoreValue(parser.getAttributeValue(null, "RECEIVER"));
                            item.setTimestamp(getLong(parser.getAttributeValue(null, "TIMESTAMP")));
                            item.setSize(getLong(parser.getAttributeValue(null, "SIZE")));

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

        @Override
        public FileRequestPacket2 parse(String body) {
            StringReader reader = null;
            FileRequestPacket2 item = new FileRequestPacket2();
            try {
                reader = new StringReader(body);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(reader);

                boolean stop = false;
                while (!stop) {
                    int event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        if ("HTTPFILEFINISH".equals(parser.getName())) {
                            item.setStatusCode(getInt(parser.getAttributeValue(null, "RESULT")));
                            item.setResultCode(getInt(parser.getAttributeValue(null, "CLOUDDISK")));

                            item.setName(parser.getAttributeValue(null, "FILEKEY"));
                            item.setHost(parser.getAttributeValue(null, "HOSTNAME"));
                            item.setIp(parser.getAttributeValue(null, "NUMBER"));

                            item.setChatRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                            item.setServerFileName(parser.getAttributeValue(null, "SERVERFILENAME"));
                            item.setRoomKey(parser.getAttributeValue(null, "SERVERPATH"));
                            item.ignoreValue(parser.getAttributeValue(null, "RECEIVER"));
                            item.setTimestamp(getLong(parser.getAttributeValue(null, "TIMESTAMP")));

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
    }
}
