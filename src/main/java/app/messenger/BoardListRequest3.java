/*
 * Fetches the new board posts for one room over HTTP and parses the reply. The constructor builds
 * a POST request (Volley method 1) from static helpers that supply the URL, the auth-key headers
 * and the XML body. fromXML turns the server's XML reply into a BoardNewListResponse. The helpers
 * run as super() arguments, before the object exists, so they are static and use only the context
 * and room key. The session domain and auth key are read when the request is built.
 */
package app.messenger;

import com.android.volley.Response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.groupware.board.model.BoardNewListResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.PrefixNumberParser;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardListRequest3 extends XmlRequest<BoardNewListResponse> {

    public BoardListRequest3(Context ctx, String keyString, Response.Listener<BoardNewListResponse> listener, Response.ErrorListener errorListener) {
        super(1, buildURL(ctx), buildHeaders(ctx), buildBody(keyString), listener, errorListener);
        // Turns off Volley's response cache, so each request goes to the server instead of
        // returning a stored board list.
        setShouldCache(false);
    }

    private static Map<String, String> buildHeaders(Context ctx) {
        return HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(ctx));
    }

    private static String buildURL(Context ctx) {
        final String prefix = "https://";
        // Joins the https scheme, the last domain stored for the session and a fixed service path;
        // Locale.ENGLISH keeps the formatting independent of the device locale.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/boardgetnewboard", prefix, SessionUtil.getLastDomain(ctx));
        Logger2.logDebug("BoardListRequest", url);
        return url;
    }

    private static String buildBody(String keyString) {
        StringBuilder sb = new StringBuilder();
        sb.append("<XML><ROOMKEY>");
        // The key is inserted verbatim, so a key R1 gives the body
        // <XML><ROOMKEY>R1</ROOMKEY></XML>.
        sb.append(keyString);
        sb.append("</ROOMKEY></XML>");
        Logger2.logDebug("BoardListRequest", sb.toString());
        return sb.toString();
    }

    @Override
    protected BoardNewListResponse fromXML(String xml) {
        BoardNewListResponse response = new BoardNewListResponse();
        StringReader reader = null;
        try {
            reader = new StringReader(xml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            boolean isBreak = false;
            while (!isBreak) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        // Only NEWBOARD elements with a non-empty ITEMKEY attribute become
                        // entries; any other element, or one without an item key, is skipped.
                        if ("NEWBOARD".equals(parser.getName())) {
                            String itemKey = parser.getAttributeValue(null, "ITEMKEY");
                            if (TextUtils.isEmpty(itemKey) == false) {
                                BoardInfo boardInfo = new BoardInfo();
                                boardInfo.setUserKey(parser.getAttributeValue(null, "USERKEY"));
                                boardInfo.setItemKey(itemKey);
                                boardInfo.setKind(parser.getAttributeValue(null, "KIND"));
                                boardInfo.setRegTime(parser.getAttributeValue(null, "REGTIME"));
                                // nextText must come after the attribute reads, because it
                                // consumes the element's text and moves the parser to the end tag,
                                // where attributes are no longer available.
                                boardInfo.setBodyContent(parser.nextText());
                                // The cn value is derived from the user key read above, so USERKEY
                                // must be set first.
                                boardInfo.setCn(PrefixNumberParser.parsePrefix(boardInfo.getUserKey()));
                                response.add(boardInfo);
                            }
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        isBreak = true;
                        break;
                }
            }
        } catch (final XmlPullParserException e) {
            // On a parse or read error the stack trace is printed and the boards collected so far
            // are still returned.
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) reader.close();
        }
        return response;
    }

}
