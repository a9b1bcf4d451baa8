/*
 * Posts a board-list query for one room to the messenger server and turns the XML reply into a
 * BoardListResponse. URL, headers and body come from static builders because they must be ready
 * before the super constructor runs, and response caching is turned off. fromXML walks the reply
 * with a pull parser: BOARDLIST gives the total count, each top-level ITEM becomes a BoardItem,
 * ITEM tags inside ATTACHMENTS become attachments of the latest board item, and CONTENT sets that
 * item's body. It also tracks the smallest REGTIME seen and stores it as the response's minimum
 * time.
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

public class BoardListRequest5 extends XmlRequest<BoardListResponse> {
    public BoardListRequest5(Context context, String roomKey, String regTime,
                             Response.Listener<BoardListResponse> listener, Response.ErrorListener errorListener) {
        // Method 1 is Volley's POST, and the list type sent in the header is always FILE.
        super(1, buildURL(context), buildHeaders(context, "FILE"), buildBody(roomKey, regTime), listener, errorListener);
        setShouldCache(false);
    }

    private static Map<String, String> buildHeaders(Context context, String list) {
        // Starts from the key headers built on the session's new auth key and adds List-Type,
        // logging the result at debug level.
        Map<String, String> headers = HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context));
        headers.put("List-Type", list);
        Logger2.logDebug("BoardListFileRequest", headers.toString());
        return headers;
    }

    private static String buildURL(Context context) {
        // Joins the https scheme, the last used domain from the session and the fixed board_list
        // path.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/board_list", "https://", SessionUtil.getLastDomain(context));
        Logger2.logDebug("BoardListFileRequest", url);
        return url;
    }

    @Override
    protected BoardListResponse fromXML(String xml) {
        StringReader stringReader = null;
        BoardListResponse response = new BoardListResponse();
        List<BoardItem> list = new ArrayList();
        ArrayList<BoardAttachment> attachments = null;
        BoardItem item = null;
        // Starts empty so that the first ITEM always sets it; an empty string is returned as the
        // minimum time when the reply holds no items.
        String last = "";
        try {
            stringReader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(stringReader);
            boolean exit = false;
            boolean bAttachment = false;
            while (!exit) {
                switch (parser.next()) {
                    case 1: // end of document
                        stringReader.close();
                        exit = true;
                        break;
                    case 2: // start tag
                        if ("BOARDLIST".equals(parser.getName())) {
                            response.setCount(Integer.parseInt(parser.getAttributeValue(null, "COUNT")));
                        } else if ("ATTACHMENTS".equals(parser.getName())) {
                            // Each ATTACHMENTS tag starts a new list bound to the current board
                            // item; the list is attached before it is filled.
                            attachments = new ArrayList<>();
                            if (item != null) {
                                item.setAttachmentList(attachments);
                            }
                            bAttachment = true;
                        } else if ("ITEM".equals(parser.getName())) {
                            // bAttachment tells attachment ITEMs from board ITEMs; it is set here
                            // by the ATTACHMENTS start tag and cleared by its end tag.
                            if (bAttachment) {
                                BoardAttachment attachment = new BoardAttachment();
                                attachment.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
                                attachment.setFileName(parser.getAttributeValue(null, "FILENAME"));
                                attachment.setFileSize(parser.getAttributeValue(null, "FILESIZE"));
                                // Only the exact value "1" marks a photo; any other or missing
                                // value gives false.
                                attachment.setPhoto("1".equals(parser.getAttributeValue(null, "BIMAGE")));
                                // Takes the parent from the latest board item, so an attachment
                                // ITEM needs a board ITEM before it.
                                attachment.setParent(item.getBoardInfo());
                                attachments.add(attachment);
                            } else {
                                item = new BoardItem();
                                item.getBoardInfo().setUserKey(parser.getAttributeValue(null, "USERKEY"));
                                item.getBoardInfo().setRegTime(parser.getAttributeValue(null, "REGTIME"));
                                item.getBoardInfo().setKind(parser.getAttributeValue(null, "KIND"));
                                item.getBoardInfo().setItemKey(parser.getAttributeValue(null, "ITEMKEY"));
                                item.getBoardInfo().setCommentCount(parser.getAttributeValue(null, "COMMENTCOUNT"));
                                item.getBoardInfo().setCn(parser.getAttributeValue(null, "CN"));
                                item.setFileKeys(parser.getAttributeValue(null, "FILEKEYS"));
                                list.add(item);
                                // The comparison is on text, so it finds the earliest time only
                                // when all values have the same width: with "0005" then "0003",
                                // last is first "0005", and "0005".compareTo("0003") is positive,
                                // so it becomes "0003".
                                if (TextUtils.isEmpty(last) || last.compareTo(item.getBoardInfo().getRegTime()) > 0) {
                                    last = item.getBoardInfo().getRegTime();
                                }
                            }
                        } else if ("CONTENT".equals(parser.getName()) && item != null) {
                            // nextText reads the element's text and leaves the parser on the
                            // CONTENT end tag.
                            item.getBoardInfo().setBodyContent(parser.nextText());
                        }
                        break;
                    case 3: // end tag
                        if ("ATTACHMENTS".equals(parser.getName())) {
                            bAttachment = false;
                            break;
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (XmlPullParserException e) {
            // After an XML or I/O error the items read so far are still returned, together with
            // the count and minimum time gathered up to that point.
            e.printStackTrace();
            if (stringReader != null) {
                stringReader.close();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            if (stringReader != null) {
                stringReader.close();
            }
        } catch (Throwable th) {
            if (stringReader != null) {
                stringReader.close();
            }
            throw th;
        }
        // Set after the loop in every non-throwing path, so partial replies also carry their
        // minimum time.
        response.setMinTime(last);
        response.setBoardList(list);
        return response;
    }

    private static String buildBody(String roomKey, String regTime) {
        // roomKey and regTime are placed into the text unchanged; the board and attachment counts
        // are fixed at 20 and 5.
        String body = "<XML><ROOMKEY>" + roomKey + "</ROOMKEY><REGTIME>" + regTime + "</REGTIME><BOARD_COUNT>20</BOARD_COUNT><ATTACHMENT_COUNT>5</ATTACHMENT_COUNT></XML>";
        Logger2.logDebug("BoardListFileRequest", body);
        return body;
    }
}
