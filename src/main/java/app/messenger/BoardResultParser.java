/*
 * A single static helper for the board requests. It pull-parses the reply up to the first start
 * tag that has a RESULT attribute, copies RESULT, ITEMKEY and REGTIME into a ResultResponse, and
 * stops there. Errors are logged and never thrown.
 */
package app.messenger;

import android.util.Xml;

import com.miraria.globalmessenger.util.Logger2;

import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads the RESULT attribute (and ITEMKEY/REGTIME where given) of the first element that carries
 * one in a board server answer such as {@code <BOARDDELETE RESULT="1"/>}.
 */
final class BoardResultParser {
    private BoardResultParser() {
    }

    static ResultResponse parse(String xml) {
        ResultResponse response = new ResultResponse();
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so attributes are looked up by plain name with a null
            // namespace.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // A missing attribute reads as null, so only a tag that actually carries RESULT
                // stops the scan; ITEMKEY and REGTIME may still be null.
                if (event == XmlPullParser.START_TAG && parser.getAttributeValue(null, "RESULT") != null) {
                    response.setResult(parser.getAttributeValue(null, "RESULT"));
                    response.setBoardKey(parser.getAttributeValue(null, "ITEMKEY"));
                    response.setRegTime(parser.getAttributeValue(null, "REGTIME"));
                    break;
                }
            }
        } catch (Exception e) {
            Logger2.logError("BoardResultParser", String.valueOf(e));
        }
        return response;
    }
}
