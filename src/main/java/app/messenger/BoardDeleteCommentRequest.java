/*
 * Builds a POST whose body is the escaped keys wrapped in XML. It is sent with headers built from
 * a freshly obtained auth key, to a URL built from the last-used domain. The reply is parsed by
 * BoardResultParser into a ResultResponse, which goes to the Volley listener.
 */
package app.messenger;

import android.content.Context;

import com.android.volley.Response;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

/**
 * Deletes a comment of a board post: POST {@code <XML><COMMENTKEY/><MAIN_NO/><USERKEY/></XML>} to
 * .../messenger_board/boardcomment_del; the server answers {@code <DELETEBOARD_COMMENT RESULT="1"/>}.
 */
public class BoardDeleteCommentRequest extends XmlRequest<ResultResponse> {

    public BoardDeleteCommentRequest(Context context, String commentKey, String boardKey, String userKey,
                                     Response.Listener<ResultResponse> listener, Response.ErrorListener errorListener) {
        // 1 is POST in Volley's Request.Method numbering. Each key is escaped through
        // BoardDeleteRequest2.escape, so a null key becomes an empty element.
        super(1, buildURL(context), HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context)),
                "<XML><COMMENTKEY>" + BoardDeleteRequest2.escape(commentKey) + "</COMMENTKEY><MAIN_NO>"
                        + BoardDeleteRequest2.escape(boardKey) + "</MAIN_NO><USERKEY>" + BoardDeleteRequest2.escape(userKey)
                        + "</USERKEY></XML>",
                listener, errorListener);
        // Caching is off so every delete reaches the server instead of being answered from
        // Volley's cache.
        setShouldCache(false);
    }

    private static String buildURL(Context context) {
        // The scheme is always https; Locale.ENGLISH keeps the formatting independent of the
        // device locale.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/boardcomment_del",
                "https://", SessionUtil.getLastDomain(context));
        Logger2.logDebug("BoardDeleteCommentRequest", url);
        return url;
    }

    @Override
    protected ResultResponse fromXML(String xml) {
        // Parsing is shared with the post delete, because both replies carry a RESULT attribute.
        return BoardResultParser.parse(xml);
    }
}
