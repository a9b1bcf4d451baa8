/*
 * Builds the XML body of a file-send request and parses the server's reply. toXmlBody wraps an
 * optional base64 JPEG thumbnail and an MFILEREQ element. That element carries size, name, path,
 * room key, file type and a pipe-joined receiver list. ResponseParser reads the first MFILERES
 * element of a reply, from a string or a file, into a FileRequestResponse, URL-decoding NAME and
 * parsing RESULT, SIZE and TIME.
 */
package app.messenger;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.miraria.core.util.BitmapUtils;
import com.miraria.globalmessenger.util.TimeUtils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FileRequestMessage extends XmlMessage {
    private long fileSize;
    private String fileName;
    private String filePath;
    private String roomKey;
    private String fileType;

    /**
     * Iterated in toXmlBody, so it must not be null; an empty list yields an empty RECVER
     * attribute.
     */
    List<String> receivers;

    public FileRequestMessage(long fileSize, String fileName, String filePath, String roomKey, String fileType, List<String> receivers) {
        this.fileSize = fileSize;
        this.fileName = fileName;
        this.filePath = filePath;
        this.roomKey = roomKey;
        this.fileType = fileType;
        this.receivers = receivers;
    }


    /**
     * Only IMAGE files get a thumbnail: the file is decoded through BitmapUtils within 250 by 250
     * bounds, compressed to JPEG at quality 50 and base64-encoded. Any other type, a failed decode
     * or a failed compression leaves the empty string, so THUMBNAIL is sent empty.
     */
    private String buildThumbnail() {
        String image = "";
        if (fileType.equals("IMAGE")) {
            Bitmap bitmap = BitmapUtils.decodeScaledRotatedFile(filePath, 250, 250);
            if (bitmap != null) {
                byte[] bytes = BitmapUtils.compressToJpegBytes(bitmap, 50);
                if (bytes != null) {
                    // Base64.DEFAULT wraps long output with line breaks, and those go into the
                    // THUMBNAIL element as they are.
                    image = Base64.encodeToString(bytes, Base64.DEFAULT);
                } else {
                    bitmap.recycle();
                }
            }
        }
        return image;
    }

    @Override
    public String toXmlBody() {
        // The thumbnail is rebuilt each time the body is produced, so calling this twice decodes
        // and compresses the image twice.
        String thumb = buildThumbnail();
        StringBuilder sb = new StringBuilder();
        sb.append("<FILE>")
                .append("<THUMBNAIL>")
                .append(thumb)
                .append("</THUMBNAIL>");
        // NAME, PATH, ROOMKEY, FILETYPE and each receiver go through escapeHtml, so a quote in
        // any of them cannot break the attribute.
        sb.append("<MFILEREQ SIZE=\"").append(fileSize).append("\" ")
                .append("NAME=\"").append(escapeHtml(fileName)).append("\" ")
                .append("PATH=\"").append(escapeHtml(filePath)).append("\" ")
                .append("ROOMKEY=\"").append(escapeHtml(roomKey)).append("\" ")
                .append("FILETYPE=\"").append(escapeHtml(fileType)).append("\" ")
                .append("RECVER=\"");
        // Each receiver is followed by a pipe, so receivers a and b become a|b| with a trailing
        // separator.
        for (String receiver : receivers) {
            sb.append(escapeHtml(receiver)).append("|");
        }
        sb.append("\" >")
                .append("</MFILEREQ></FILE>");
        return sb.toString();
    }

    /**
     * Both parse overloads run the same pull loop and differ only in their input source. Each
     * returns a new FileRequestResponse, left unfilled when no MFILERES element is reached before
     * the document ends or parsing fails.
     */
    public static class ResponseParser implements XmlParser<FileRequestResponse> {

        @Override
        public FileRequestResponse parse(String body) {
            FileRequestResponse fileInfo = new FileRequestResponse();
            StringReader stringReader = null;
            try {
                stringReader = new StringReader(body);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(stringReader);
                boolean finished = false;
                while (!finished) {
                    // Events are pulled until the first MFILERES has been read or the document
                    // ends; every other tag, text and end event is passed over.
                    int eventType = parser.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if ("MFILERES".equals(tag)) {
                                String resultValue = parser.getAttributeValue(null, "RESULT");
                                // A missing or empty RESULT is read as 0. A non-numeric one throws
                                // NumberFormatException, which the catch below does not cover, so
                                // it leaves parse.
                                if (TextUtils.isEmpty(resultValue)) {
                                    fileInfo.setStatusCode(0);
                                } else {
                                    fileInfo.setStatusCode(Integer.parseInt(resultValue));
                                }
                                fileInfo.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
                                fileInfo.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                                // SIZE must be present and numeric: Long.parseLong throws
                                // NumberFormatException on null or bad text, and that escapes the
                                // method.
                                fileInfo.setFileSize(Long.parseLong(parser.getAttributeValue(null, "SIZE")));
                                String fileName;
                                try {
                                    // NAME arrives URL-encoded, e.g. my%20file.txt decodes to my
                                    // file.txt. If decoding fails on a malformed escape, the raw
                                    // attribute is kept instead.
                                    fileName = parser.getAttributeValue(null, "NAME") == null ? null : URLDecoder.decode(parser.getAttributeValue(null, "NAME"), "utf-8");
                                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                    fileName = parser.getAttributeValue(null, "NAME");
                                }

                                fileInfo.setFileName(fileName);
                                fileInfo.setFilePath(parser.getAttributeValue(null, "PATH"));
                                fileInfo.setFileType(parser.getAttributeValue(null, "FILETYPE"));

                                fileInfo.setExtraInfo("");
                                fileInfo.setProgress(0);
                                // TIME is handed to TimeUtils.parseTimestamp as is, which means
                                // null when the attribute is absent.
                                fileInfo.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));

                                // only the first MFILERES element is read
                                finished = true;
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            finished = true;
                            break;
                    }
                }

            } catch (XmlPullParserException | IOException e) {
                // a malformed response yields what was parsed so far
            } finally {
                // Closing in finally releases the reader whether parsing ended normally or by
                // exception.
                if (stringReader != null) stringReader.close();
            }
            return fileInfo;
        }

        @Override
        public FileRequestResponse parse(File bodyFile) throws IOException {
            FileRequestResponse fileInfo = new FileRequestResponse();
            FileReader fileReader = null;
            try {
                fileReader = new FileReader(bodyFile);
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(fileReader);
                boolean finished = false;
                while (!finished) {
                    int eventType = parser.next();
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            String tag = parser.getName();
                            if ("MFILERES".equals(tag)) {
                                String resultValue = parser.getAttributeValue(null, "RESULT");
                                if (TextUtils.isEmpty(resultValue)) {
                                    fileInfo.setStatusCode(0);
                                } else {
                                    fileInfo.setStatusCode(Integer.parseInt(resultValue));
                                }
                                fileInfo.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
                                fileInfo.setRoomKey(parser.getAttributeValue(null, "ROOMKEY"));
                                fileInfo.setFileSize(Long.parseLong(parser.getAttributeValue(null, "SIZE")));
                                String fileName;
                                try {
                                    fileName = parser.getAttributeValue(null, "NAME") == null ? null : URLDecoder.decode(parser.getAttributeValue(null, "NAME"), "utf-8");
                                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                    fileName = parser.getAttributeValue(null, "NAME");
                                }

                                fileInfo.setFileName(fileName);
                                fileInfo.setFilePath(parser.getAttributeValue(null, "PATH"));
                                fileInfo.setFileType(parser.getAttributeValue(null, "FILETYPE"));

                                fileInfo.setExtraInfo("");
                                fileInfo.setProgress(0);
                                fileInfo.setTime(TimeUtils.parseTimestamp(parser.getAttributeValue(null, "TIME")));

                                // only the first MFILERES element is read
                                finished = true;
                            }
                            break;
                        case XmlPullParser.END_DOCUMENT:
                            finished = true;
                            break;
                    }
                }

            } catch (XmlPullParserException | IOException e) {
                // a missing or malformed file yields what was parsed so far
            } finally {
                if (fileReader != null) fileReader.close();
            }
            return fileInfo;
        }
    }
}
