/*
 * Sends a board entry to the messenger board endpoint of the session's last domain and reads the
 * server's reply. The constructor builds everything up front: the URL from the stored domain,
 * headers from a fresh auth key, and an XML body from the entry fields. When the reply arrives,
 * fromXML fills a ResultResponse from the attributes of the save element.
 */
package app.messenger;

import com.android.volley.Response;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardSaveRequest extends XmlRequest<ResultResponse> {
    public BoardSaveRequest(Context context, String itemKey, String roomKey, String userKey,
                            String content, int kind,
                            List<String> fileKeys,
                            Response.Listener<ResultResponse> listener,
                            Response.ErrorListener errorListener) {
        // Method code 1 is Volley's POST value, and the body string from buildRequestXml is sent
        // as built.
        super(1,
                buildURL(context),
                HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context)),
                buildRequestXml(itemKey, roomKey, userKey, content, kind, fileKeys),
                listener,
                errorListener);

        // The reply is not written to Volley's cache.
        setShouldCache(false);
    }

    private static String escapeContent(String plain) {
        return TextUtils.htmlEncode(plain);
    }

    private static String buildURL(Context context) {
        // The URL is the https scheme, then the domain stored in the session, then the fixed
        // board_in path.
        String url = String.format(Locale.ENGLISH,
                "%s%s/ngw/messenger/messenger_board/board_in", "https://", SessionUtil.getLastDomain(context));
        Logger2.logInfo("BoardAddUpdateRequest", url);
        return url;
    }

    private static String buildRequestXml(String itemKey,
                                          String roomKey,
                                          String userKey,
                                          String content,
                                          int kind,
                                          List<String> fileKeys) {
        String body;

        // The content goes through escapeContent, which HTML-encodes it so markup characters in
        // the text stay inside the CONTENT element.
        body = "<XML>" + "<USERKEY>" + userKey + "</USERKEY>"
                + "<CONTENT>" + escapeContent(content) + "</CONTENT>"
                + "<ROOMKEY>" + roomKey + "</ROOMKEY>"
                + "<KIND>" + kind + "</KIND>";

        // ITEMKEY is written only when the item key is non-empty; null or "" leaves the element
        // out.
        if (!TextUtils.isEmpty(itemKey)) {
            body += "<ITEMKEY>" + itemKey + "</ITEMKEY>";
        }

        StringBuilder fileKeyStr = new StringBuilder();

        if (fileKeys != null && fileKeys.size() > 0) {
            // A bar follows each key, so ["a", "b"] becomes "a|b|".
            for (String key : fileKeys) {
                fileKeyStr.append(key).append("|");
            }
        }

        // A null or empty list still gets a single bar, giving <FILEKEYS>|</FILEKEYS>.
        if (TextUtils.isEmpty(fileKeyStr)) {
            fileKeyStr.append("|");
        }

        body += "<FILEKEYS>" + fileKeyStr.toString() + "</FILEKEYS>";
        body += "</XML>";

        Logger2.logDebug("BoardAddUpdateRequest", body);
        return body;
    }

    @Override
    protected ResultResponse fromXML(String strXml) {
        ResultResponse response = new ResultResponse();
        StringReader sr = null;
        try {
            sr = new StringReader(strXml);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(sr);

            boolean isDocumentFinished = false;
            int type = -1;
            // Events are read until END_DOCUMENT. An XmlPullParserException or IOException ends
            // the loop, and the response is returned with whatever fields were set so far.
            while (!isDocumentFinished) {
                type = parser.next();
                if (type == XmlPullParser.START_TAG) {
                    // Both spellings, SAVEBORD and SAVEBOARD, are accepted. If several such tags
                    // appear, the last one's attributes win.
                    if ("SAVEBORD".equals(parser.getName())
                            || "SAVEBOARD".equals(parser.getName())) {
                        // A missing attribute comes back as null and is stored as null.
                        final String result = parser.getAttributeValue(null, "RESULT");
                        final String boardKey = parser.getAttributeValue(null, "BOARDKEY");
                        final String regTime = parser.getAttributeValue(null, "REGTIME");
                        response.setResult(result);
                        response.setBoardKey(boardKey);
                        response.setRegTime(regTime);
                    }
                } else if (type == XmlPullParser.END_DOCUMENT) {
                    isDocumentFinished = true;
                }
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            if (sr != null) {
                sr.close();
            }
        }
        return response;
    }

}
