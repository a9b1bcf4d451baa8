/*
 * Sends a board comment to the server as an XML POST and reads back the result code. The
 * constructor builds the URL from the session's last domain, an auth-key header and the XML body,
 * then turns caching off. When the reply arrives, fromXML copies its RESULT attribute into a
 * ResultResponse, which goes to the listener.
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
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardCommentAddRequest extends XmlRequest<ResultResponse> {

    public BoardCommentAddRequest(Context context, String key, String no, String userKey, String contents,
                                  Response.Listener<ResultResponse> listener, Response.ErrorListener errorListener) {
        // 1 = POST
        super(1, buildURL(context), HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context)),
                buildPostData(key, no, userKey, contents), listener, errorListener);
        // Disables Volley's response cache for this request, so each post gets its own reply from
        // the server.
        setShouldCache(false);
    }

    private static String encodeHtml(String contents) {
        // TextUtils.htmlEncode escapes <, >, &, and both quote marks, so user text such as "a<b"
        // becomes "a&lt;b" and cannot break the hand-built XML body.
        String encoded = TextUtils.htmlEncode(contents);
        return encoded;
    }



    private static String buildURL(Context context) {
        // The scheme is always https; the host is whatever domain the session last stored.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/boardcomment_in",
                "https://", SessionUtil.getLastDomain(context));
        Logger2.logDebug("BoardCommentAddUpdateRequest", url);
        return url;
    }


    /**
     * Builds the body by string concatenation, and only contents is escaped. Example: key "", no
     * "7", userKey "u1" and contents "hi" give
     * <XML><USERKEY>u1</USERKEY><CONTENT>hi</CONTENT><MAIN_NO>7</MAIN_NO></XML>.
     */
    private static String buildPostData(String key, String no, String userKey, String contents) {
        String postData = "<XML>";
        postData += "<USERKEY>" + userKey + "</USERKEY>";
        postData += "<CONTENT>" +  encodeHtml(contents) + "</CONTENT>";
        postData += "<MAIN_NO>" +  no + "</MAIN_NO>";
        // COMMENTKEY is added only when key is non-empty; a null or "" key leaves the element out.
        if (!TextUtils.isEmpty(key)) {
            postData += "<COMMENTKEY>" + key + "</COMMENTKEY>";
        }
        postData += "</XML>";
        Logger2.logVerbose("buildPostData", postData);
        return postData;
    }

    @Override
    protected ResultResponse fromXML(String response) {
        StringReader reader = null;
        ResultResponse aResponse = new ResultResponse();

        try {
            reader = new StringReader(response);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(reader);

            int eventType;
            boolean documentEnded = false;

            // Walks every event until END_DOCUMENT, and each SAVEBOARD_COMMENT start tag
            // overwrites the result, so the last one wins. An XML or IO error stops the walk and
            // returns the response with whatever was set so far.
            while (!documentEnded) {
                eventType = parser.next();
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if ("SAVEBOARD_COMMENT".equals(parser.getName())
                                || "SAVEBOARD_COMMENT".equals(parser.getName())) {
                            aResponse.setResult(parser.getAttributeValue(null, "RESULT"));
                        }
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        documentEnded = true;
                        break;
                }
            }
        } catch (XmlPullParserException e) {

        } catch (IOException e) {

        } finally {
            if (reader != null) reader.close();
        }

        return aResponse;
    }
}
