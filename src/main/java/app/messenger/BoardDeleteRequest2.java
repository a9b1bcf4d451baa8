/*
 * Sends the item key and user key as escaped XML in a POST, with auth headers and caching off. The
 * reply is read by BoardResultParser. The escape helper here is also used by the comment delete
 * request.
 */
package app.messenger;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.miraria.globalmessenger.client.groupware.board.model.ResultResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

/**
 * Deletes a board post: POST {@code <XML><ITEMKEY/><USERKEY/></XML>} to .../messenger_board/board_del;
 * the server answers {@code <BOARDDELETE RESULT="1"/>} on success.
 */
public class BoardDeleteRequest2 extends XmlRequest<ResultResponse> {

    public BoardDeleteRequest2(Context context, String itemKey, String userKey,
                               Response.Listener<ResultResponse> listener, Response.ErrorListener errorListener) {
        // 1 is Volley's POST; the keys are escaped before being placed between the tags.
        super(1, buildURL(context), HttpHeaders.keyHeaders(SessionUtil.getNewAuthKey(context)),
                "<XML><ITEMKEY>" + escape(itemKey) + "</ITEMKEY><USERKEY>" + escape(userKey) + "</USERKEY></XML>",
                listener, errorListener);
        // Caching is off so a repeated delete is sent again instead of being answered from the
        // cache.
        setShouldCache(false);
    }

    private static String buildURL(Context context) {
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger_board/board_del",
                "https://", SessionUtil.getLastDomain(context));
        Logger2.logDebug("BoardDeleteRequest", url);
        return url;
    }

    /**
     * A null value becomes an empty string. Otherwise TextUtils.htmlEncode replaces &, <, >, ' and
     * " with entities; for example "a<b" becomes "a&lt;b".
     */
    static String escape(String value) {
        return value == null ? "" : TextUtils.htmlEncode(value);
    }

    @Override
    protected ResultResponse fromXML(String xml) {
        return BoardResultParser.parse(xml);
    }
}
