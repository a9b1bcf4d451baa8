/*
 * Fetches a room's board posts from the server and turns the XML reply into a BoardListResponse.
 * The constructor builds a POST request from three static helpers, one each for the URL, the auth
 * headers and the XML body, and turns off response caching. The request base later hands the reply
 * text to fromXML. fromXML walks the reply with a pull parser and collects each top-level ITEM as
 * a post with its nested attachments and body text. It also records the smallest REGTIME seen as
 * the response's minimum time.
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

public class BoardListRequest4 extends XmlRequest<BoardListResponse> {

    public BoardListRequest4(Context context, String roomKey, String regTime, Response.Listener<BoardListResponse> listener, Response.ErrorListener errorListener) {
        // Method code 1 is POST in Volley's Request.Method, and the List-Type header is fixed to
        // NOTI for this request.
        super(1, buildURL(context), buildNotifyHeaders(context, "NOTI"), buildRequestBody(roomKey, regTime), listener, errorListener);

        setShouldCache(false);
    }

    private static Map<String, String> buildNotifyHeaders(Context context, String listType) {
        // The headers start from the session's current auth key, and the list type is added on
        // top.
        Map<String, String> headers = HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context));
        headers.put("List-Type", listType);

        Logger2.logDebug("BoardListNotifyRequest", headers.toString());

        return headers;
    }

    private static String buildURL(Context context) {
        // The host is the session's last domain, placed between a fixed https scheme and the board
        // list path.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/board_list", "https://", SessionUtil.getLastDomain(context));

        Logger2.logDebug("BoardListNotifyRequest", url);

        return url;

    }

    @Override
    protected BoardListResponse fromXML(String xml) {
        BoardListResponse response = new BoardListResponse();
        List<BoardItem> boardItems = new ArrayList<>();

        XmlPullParser parser;
        StringReader reader = null;
        // Tracks the smallest REGTIME among posts and stays empty when the reply has no posts.
        String topItemRegTime = "";

        try {
            reader = new StringReader(xml);
            parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            int eventType;
            BoardItem boardItem = null;
            ArrayList<BoardAttachment> attachments = null;
            // While this is true, ITEM tags are read as attachments of the current post rather
            // than as new posts.
            boolean isParsingAttachment = false;
            boolean finished = false;

            while (!finished) {
                eventType = parser.next();

                if (eventType == XmlPullParser.START_TAG) {
                    if ("BOARDLIST".equals(parser.getName())) {
                        // COUNT must parse as an int; otherwise NumberFormatException leaves
                        // fromXML, since the catches below take only XML and IO errors.
                        response.setCount(Integer.parseInt(parser.getAttributeValue(null, "COUNT")));
                    } else if ("ATTACHMENTS".equals(parser.getName())) {
                        isParsingAttachment = true;
                        // The list is attached by reference, so attachments added later still land
                        // on the most recent post; before any post exists, the list is filled but
                        // nothing keeps it.
                        attachments = new ArrayList<>();

                        if (boardItem != null) {
                            boardItem.setAttachmentList(attachments);
                        }
                    } else if ("ITEM".equals(parser.getName())) {
                        if (isParsingAttachment) {
                            BoardAttachment boardAttachment = new BoardAttachment();
                            boardAttachment.setFileKey(parser.getAttributeValue(null, "FILEKEY"));
                            boardAttachment.setFileName(parser.getAttributeValue(null, "FILENAME"));
                            boardAttachment.setFileSize(parser.getAttributeValue(null, "FILESIZE"));
                            boardAttachment.setPhoto("1".equals(parser.getAttributeValue(null, "BIMAGE")));
                            attachments.add(boardAttachment);
                        } else {
                            // A new post replaces boardItem, so the ATTACHMENTS and CONTENT tags
                            // that follow attach to this post.
                            boardItem = new BoardItem();
                            boardItem.getBoardInfo().setUserKey(parser.getAttributeValue(null, "USERKEY"));
                            boardItem.getBoardInfo().setRegTime(parser.getAttributeValue(null, "REGTIME"));
                            boardItem.getBoardInfo().setKind(parser.getAttributeValue(null, "KIND"));
                            boardItem.getBoardInfo().setItemKey(parser.getAttributeValue(null, "ITEMKEY"));
                            boardItem.getBoardInfo().setCommentCount(parser.getAttributeValue(null, "COMMENTCOUNT"));
                            boardItem.getBoardInfo().setCn(parser.getAttributeValue(null, "CN"));
                            boardItem.setFileKeys(parser.getAttributeValue(null, "FILEKEYS"));
                            boardItems.add(boardItem);

                            // String comparison keeps the lowest REGTIME: with a current minimum
                            // of "0005" and a new "0003", compareTo is positive, so "0003"
                            // replaces it. This matches numeric order only when all times share
                            // one fixed-width format.
                            if (TextUtils.isEmpty(topItemRegTime) || topItemRegTime.compareTo(boardItem.getBoardInfo().getRegTime()) > 0) {
                                topItemRegTime = boardItem.getBoardInfo().getRegTime();
                            }
                        }
                    } else if ("CONTENT".equals(parser.getName())) {
                        if (boardItem != null) {
                            // nextText consumes the element's text, so the body goes to the last
                            // post read; CONTENT before any post is skipped.
                            boardItem.getBoardInfo().setBodyContent(parser.nextText());
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    if ("ATTACHMENTS".equals(parser.getName())) {
                        // Leaving the block lets the ITEM tags that follow be read as posts again.
                        isParsingAttachment = false;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    finished = true;
                }
            }
        } catch (XmlPullParserException e) {
            // Parse errors end the loop early, and the response below still carries the posts and
            // minimum time collected up to that point.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        response.setMinTime(topItemRegTime);
        response.setBoardList(boardItems);

        return response;
    }

    private static String buildRequestBody(String roomKey, String regTime) {
        // Both arguments are concatenated into the body as given, alongside the fixed board and
        // attachment counts.
        String body = "<XML><ROOMKEY>" + roomKey + "</ROOMKEY><REGTIME>" + regTime + "</REGTIME><BOARD_COUNT>20</BOARD_COUNT><ATTACHMENT_COUNT>5</ATTACHMENT_COUNT></XML>";

        Logger2.logDebug("BoardListNotifyRequest", body);

        return body;
    }

}
