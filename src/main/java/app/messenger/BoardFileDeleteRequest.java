/*
 * Sends a board file deletion to the server and reads back its outcome. The constructor builds
 * everything the request needs through static helpers before the superclass sees it: the target
 * address from the last stored domain, key headers from a freshly obtained auth key, and an XML
 * body carrying the file key. XmlRequest then hands the reply text to fromXML, which turns it into
 * the ResultResponse delivered to the listener.
 */
package app.messenger;

import com.android.volley.Response;

import android.content.Context;
import android.util.Xml;

import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BoardFileDeleteRequest extends XmlRequest<ResultResponse> {
    public BoardFileDeleteRequest(Context context, String fileKey, Response.Listener<ResultResponse> listener, Response.ErrorListener errorListener) {
        super(1, buildURL(context),
                HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context)),
                buildBody(fileKey),
                listener,
                errorListener);
        // Caching is turned off so that each delete, including a repeat for the same key, goes to
        // the server instead of being answered from Volley's cache.
        setShouldCache(false);
    }

    private static String buildBody(String fileKey) {
        // The key is placed between the tags as given, so key "42" yields
        // <XML><FILEKEY>42</FILEKEY></XML>.
        String messageBody = "<XML>" +
                "<FILEKEY>" + fileKey + "</FILEKEY>" +
                "</XML>";

        Logger2.logDebug("BoardDeleteFileRequest", messageBody);
        return messageBody;
    }

    private static String buildURL(Context context) {
        String domain = SessionUtil.getLastDomain(context);
        // Locale.ENGLISH keeps the formatting independent of the device locale. The address is the
        // https prefix, then the stored domain, then the fixed board file delete path.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/boardfiledel", "https://", domain);
        Logger2.logInfo("BoardDeleteFileRequest", url);
        return url;
    }

    @Override
    protected ResultResponse fromXML(String body) {
        ResultResponse response = new ResultResponse();
        StringReader stringReader = null;
        try {
            stringReader = new StringReader(body);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(stringReader);
            boolean done = false;
            while (!done) {
                // In the pull parser, event 2 is START_TAG and event 1 is END_DOCUMENT, and every
                // other event is skipped.
                int next = parser.next();
                if (next == 2) {
                    if ("BOARDFILEDELETE".equals(parser.getName())) {
                        // A reply of <BOARDFILEDELETE RESULT="0"/> sets the result to "0". If the
                        // element or the attribute is absent, the result keeps whatever value
                        // ResultResponse starts with.
                        response.setResult(parser.getAttributeValue(null, "RESULT"));
                    }
                } else if (next == 1) {
                    done = true;
                }
            }
            if (stringReader != null) {
                stringReader.close();
            }
        } catch (XmlPullParserException e) {
            // Parse and read errors are logged and swallowed, so the caller still gets the
            // response as filled before the failure. Any other throwable reaches the caller after
            // the reader is closed.
            e.printStackTrace();
            if (stringReader != null) {
                stringReader.close();
            }
        } catch (IOException e2) {
            e2.printStackTrace();
            if (stringReader != null) {
                stringReader.close();
            }
        } catch (Throwable t) {
            if (stringReader != null) {
                stringReader.close();
            }
            throw t;
        }
        return response;
    }
}
