/*
 * Sends a board request that carries a room key, item key and registration time as a small XML
 * body to the session's last-used domain, with a freshly issued auth key in the headers. It then
 * reads the result flag from the XML reply.
 */
package app.messenger;

import com.android.volley.Response;

import android.content.Context;
import android.util.Xml;

import com.miraria.globalmessenger.client.groupware.board.model.BoardInfo;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.Logger2;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardDeleteRequest extends XmlRequest<ResultResponse> {

    public BoardDeleteRequest(Context context, String receivers, BoardInfo boardInfo,
                              Response.Listener<ResultResponse> listener,
                              Response.ErrorListener errorListener) {

        // The method code, URL, headers and body are all computed by static helpers, because
        // nothing may touch the instance before super() runs.
        super(1, buildURL(context), buildHeaders(context),
                buildBody(receivers, boardInfo), listener, errorListener);
    }

    private static Map<String, String> buildHeaders(Context context) {
        return HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context));
    }

    private static String buildURL(Context context) {
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/boardreadsave",
                "https://", SessionUtil.getLastDomain(context));
        Logger2.logInfo("BoardReadRequest", url);
        return url;
    }

    private static String buildBody(String receivers, BoardInfo boardInfo) {
        StringBuilder body = new StringBuilder();
        body.append("<XML>");
        body.append("<ROOMKEY>");
        body.append(receivers);
        body.append("</ROOMKEY>");
        body.append("<ITEMKEY>");
        body.append(boardInfo.getItemKey());
        body.append("</ITEMKEY>");
        body.append("<REGTIME>");
        body.append(boardInfo.getRegTime());
        body.append("</REGTIME>");
        body.append("</XML>");

        Logger2.logInfo("BoardReadRequest", body.toString());
        return body.toString();
    }

    @Override
    protected ResultResponse fromXML(String serverResponse) {
        StringReader reader = null;
        ResultResponse response = new ResultResponse();
        try {
            reader = new StringReader(serverResponse);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);
            boolean stop = false;
            while (!stop) {
                int eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("READBOARD".equals(parser.getName())) {
                            response.setResult(parser.getAttributeValue(null, "RESULT"));
                        }
                        break;

                    case XmlPullParser.END_DOCUMENT:
                        stop = true;
                        break;
                }
            }
        } catch (XmlPullParserException ignored) {
        } catch (IOException ignored) {
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return response;
    }
}
