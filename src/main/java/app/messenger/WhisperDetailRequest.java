/*
 * Volley POST built like the delete request: static helpers make the address and parameters before
 * super, caching is off, and page chooses which slice of the conversation comes back.
 */
package app.messenger;

import com.android.volley.Response;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailModel;
import com.miraria.globalmessenger.util.Logger2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One page (20 messages) of a whisper conversation: POST https://HOST/ngw/whisper/main/view with
 * the conversation key, answered in JSON as a WhisperDetailModel. The groupware session goes in
 * the cookie.
 */
public class WhisperDetailRequest extends BaseRequest<WhisperDetailModel> {

    public WhisperDetailRequest(String host, String gatewayKey, String hmailKey, String conversationKey, int page,
                                Response.Listener<WhisperDetailModel> listener, Response.ErrorListener errorListener) {
        // Unlike WhisperDeleteRequest, this constructor takes gatewayKey before hmailKey, the same
        // order as the header helper.
        super(1, buildUrl(host), WhisperDetailModel.class, HttpHeaders.cookieHeaders(gatewayKey, hmailKey),
                buildParams(conversationKey, page), listener, errorListener);
        setShouldCache(false);
    }

    private static Map<String, String> buildParams(String conversationKey, int page) {
        Map<String, String> params = new HashMap<>();
        params.put("id", conversationKey == null ? "" : conversationKey);
        // page is sent as given, with no check for zero or negative values; because limit is fixed
        // at 20, the page number alone selects the slice.
        params.put("page", String.valueOf(page));
        params.put("limit", "20");
        params.put("device", "app");
        params.put("bigdata_enabled", "true");
        // The whole parameter map, conversation key included, goes to the debug log.
        Logger2.logDebug("GWWhisperDetailRequest", params.toString());
        return params;
    }

    private static String buildUrl(String host) {
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/view", "https://", host);
        Logger2.logDebug("GWWhisperDetailRequest", url);
        return url;
    }
}
