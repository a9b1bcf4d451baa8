/*
 * A Volley request that sends a file key and a thumbnail as an XML body to the board's thumbnail
 * registration endpoint on the session's last domain. It carries the session token in its headers
 * and has caching turned off. The response XML is scanned for THUMBNAILSAVE elements, and their
 * RESULT attribute is copied into a ResultResponse.
 */
package app.messenger;

import android.content.Context;
import android.util.Xml;

import com.android.volley.Response;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThumbnailRegisterRequest extends XmlRequest<ResultResponse> {

    public ThumbnailRegisterRequest(Context ctx, String fileKey, String thumbnail,
            Response.Listener<ResultResponse> responseListener,
            Response.ErrorListener errorListener) {
        // buildURL and buildBody are static because they run inside the super call, before the
        // instance exists.
        super(1, buildURL(ctx), HttpHeaders.keyXmlHeaders(SessionUtil.getSessionToken(ctx)),
              buildBody(fileKey, thumbnail), responseListener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected ResultResponse fromXML(String xmlP) {
        ResultResponse result = new ResultResponse();
        StringReader input = null;
        try {
            input = new StringReader(xmlP);
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input);
            boolean done = false;
            String currentTag;
            // Scanning continues to the end of the document, so if there are several THUMBNAILSAVE
            // elements, the last RESULT wins.
            while (!done) {
                int eventType = parser.next();
                if (eventType == XmlPullParser.START_TAG) {
                    currentTag = parser.getName();
                    if ("THUMBNAILSAVE".equals(currentTag)) {
                        result.setResult(parser.getAttributeValue(null, "RESULT"));
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    done = true;
                }
            }
        } catch (XmlPullParserException e) {
        } catch (IOException e) {
        } finally {
            if (input != null) {
                input.close();
            }
        }
        // Parse and read errors are swallowed. A malformed response returns a ResultResponse
        // holding whatever RESULT was read before the error, possibly none.
        return result;
    }

    private static String buildURL(Context ctx) {
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/thumbnailregi",
                "https://", SessionUtil.getLastDomain(ctx));
        Logger2.logInfo("BoardThumbRegisterRequest", url);
        return url;
    }

    private static String buildBody(String attachFileKey, String thumbNail) {
        StringBuilder builder = new StringBuilder();
        builder.append("<XML><FILEKEY>").append(attachFileKey).append("</FILEKEY>");
        builder.append("<THUMBNAIL>").append(thumbNail).append("</THUMBNAIL></XML>");

        String xml = builder.toString();
        // The full body, including the thumbnail data, is written to the debug log.
        Logger2.logDebug("BoardThumbRegisterRequest", xml);
        return xml;
    }
}
