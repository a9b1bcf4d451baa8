/*
 * Builds one board-list request for a room and parses the server's XML reply into a
 * BoardListResponse. The constructor assembles the URL from the session's last domain, auth
 * headers with a List-Type of ALL, and an XML body carrying the room key and a REGTIME value, then
 * turns caching off. fromXML walks the reply as a stream and collects board items with their
 * content and attachments. It also records the smallest REGTIME it sees, and it returns whatever
 * it collected even if parsing stops early.
 */
package app.messenger;

import com.android.volley.Response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.client.groupware.board.model.BoardAttachment;
import com.miraria.globalmessenger.client.groupware.board.model.BoardItem;
import com.miraria.globalmessenger.client.groupware.board.model.BoardListResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 보드 리스트 조회
 */
public class BoardListRequest2 extends XmlRequest<BoardListResponse> {

    /**
     * Passes method code 1 with the built URL, headers and body. Caching is disabled so each call
     * goes to the server rather than reusing an earlier list.
     */
    public BoardListRequest2(Context context, String roomKey, String regTime, Response.Listener<BoardListResponse> listener, Response.ErrorListener errorListener) {
        super(1, buildURL(context), buildHeaders(context, "ALL"), buildRequestBody(roomKey, regTime), listener, errorListener);
        setShouldCache(false);
    }

    /**
     * Starts from the auth-key headers for the current session and adds List-Type on top; the only
     * caller passes "ALL".
     */
    private static Map<String, String> buildHeaders(Context context, String listType) {
        Map<String, String> headers = HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context));
        headers.put("List-Type", listType);
        return headers;
    }

    private static String buildURL(Context context) {
        // The scheme prefix and the last domain are joined with no separator, so the stored domain
        // must hold a bare host with no scheme and no trailing slash.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/board_list", "https://", SessionUtil.getLastDomain(context));
        Logger2.logDebug("BoardListRequest", url);
        return url;
    }

    @Override
    protected BoardListResponse fromXML(String responseXml) {
        BoardListResponse response = new BoardListResponse();
        List<BoardItem> boardList = new ArrayList<BoardItem>();
        String minTime = "";
        BoardItem bi = null;
        ArrayList<BoardAttachment> attachmentList = null;

        StringReader reader = null;
        try {
            reader = new StringReader(responseXml);
            XmlPullParser xmlPullParser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw tag text that the string
            // comparisons below expect.
            xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xmlPullParser.setInput(reader);

            boolean eof = false;
            boolean isAttachment = false;
            while (!eof) {
                switch (xmlPullParser.next()) {
                    case XmlPullParser.START_TAG: {
                        if ("BOARDLIST".equals(xmlPullParser.getName())) {
                            // COUNT goes through Integer.parseInt, which throws
                            // NumberFormatException when the attribute is missing or not numeric;
                            // this catch block does not handle that exception.
                            String count = xmlPullParser.getAttributeValue(null, "COUNT");
                            response.setCount(Integer.parseInt(count));
                        } else if ("ATTACHMENTS".equals(xmlPullParser.getName())) {
                            // Each ATTACHMENTS element gets a fresh list that is linked to the
                            // current board item. If no item has been read yet, the list is still
                            // filled but belongs to nothing.
                            isAttachment = true;
                            attachmentList = new ArrayList<>();
                            if (bi != null) {
                                bi.setAttachmentList(attachmentList);
                            }
                        } else if ("ITEM".equals(xmlPullParser.getName())) {
                            // Inside ATTACHMENTS, ITEM describes a file, and a BIMAGE value of
                            // exactly "1" marks it as a photo.
                            if (isAttachment) {
                                BoardAttachment attachment = new BoardAttachment();
                                attachment.setFileKey(xmlPullParser.getAttributeValue(null, "FILEKEY"));
                                attachment.setFileName(xmlPullParser.getAttributeValue(null, "FILENAME"));
                                attachment.setFileSize(xmlPullParser.getAttributeValue(null, "FILESIZE"));
                                attachment.setPhoto("1".equals(xmlPullParser.getAttributeValue(null, "BIMAGE")));
                                attachmentList.add(attachment);
                            } else {
                                // Outside ATTACHMENTS, ITEM starts a new board item, and any
                                // following CONTENT or ATTACHMENTS attach to it.
                                bi = new BoardItem();
                                bi.getBoardInfo().setUserKey(xmlPullParser.getAttributeValue(null, "USERKEY"));
                                bi.getBoardInfo().setRegTime(xmlPullParser.getAttributeValue(null, "REGTIME"));
                                bi.getBoardInfo().setKind(xmlPullParser.getAttributeValue(null, "KIND"));
                                bi.getBoardInfo().setItemKey(xmlPullParser.getAttributeValue(null, "ITEMKEY"));
                                bi.getBoardInfo().setCommentCount(xmlPullParser.getAttributeValue(null, "COMMENTCOUNT"));
                                bi.getBoardInfo().setCn(xmlPullParser.getAttributeValue(null, "CN"));
                                bi.setFileKeys(xmlPullParser.getAttributeValue(null, "FILEKEYS"));
                                boardList.add(bi);

                                // Keeps the lexicographically smallest REGTIME. For example, "115"
                                // against a current "120" gives compareTo > 0, so minTime becomes
                                // "115". This only matches chronological order when the timestamps
                                // have a fixed width.
                                if (TextUtils.isEmpty(minTime) || minTime.compareTo(bi.getBoardInfo().getRegTime()) > 0) {
                                    minTime = bi.getBoardInfo().getRegTime();
                                }
                            }
                        } else if ("CONTENT".equals(xmlPullParser.getName())) {
                            // nextText reads the element's text and leaves the parser on CONTENT's
                            // end tag, which the END_TAG case then ignores.
                            if (bi != null) bi.getBoardInfo().setBodyContent(xmlPullParser.nextText());
                        }

                        break;
                    }
                    case XmlPullParser.END_TAG: {
                        // Leaving ATTACHMENTS switches later ITEM tags back to meaning board
                        // items.
                        if ("ATTACHMENTS".equals(xmlPullParser.getName())) {
                            isAttachment = false;
                        }
                        break;
                    }
                    case XmlPullParser.END_DOCUMENT:
                        eof = true;
                        break;

                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) reader.close();
        }

        // Stays "" when the reply holds no board items.
        response.setMinTime(minTime);
        response.setBoardList(boardList);

        return response;
    }

    private static String buildRequestBody(String roomKey, String regTime) {
        // Sends the caller's room key and REGTIME, escaped, with fixed limits of 20 boards and 5
        // attachments.
        String body = "<XML>" +
                "<ROOMKEY>" + escapeXml(roomKey) + "</ROOMKEY>" +
                "<REGTIME>" + escapeXml(regTime) + "</REGTIME>" +
                "<BOARD_COUNT>" + 20 + "</BOARD_COUNT>" +
                "<ATTACHMENT_COUNT>" + 5 + "</ATTACHMENT_COUNT>" +
                "</XML>";
        Logger2.logDebug("BoardListRequest", body);
        return body;
    }

    // Escapes markup characters so values cannot alter the request XML
    private static String escapeXml(String value) {
        // A null value passes through, and the string concatenation in buildRequestBody then
        // writes the text null.
        return value == null ? null : TextUtils.htmlEncode(value);
    }
}
