/*
 * Volley POST request whose address, cookie headers and form parameters come from static helpers
 * evaluated before super runs, with response caching turned off.
 */
package app.messenger;

import com.android.volley.Response;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperResultResponse;
import com.miraria.globalmessenger.util.Logger2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Deletes one whisper: POST https://HOST/ngw/whisper/main/delete with its unique id and whether it
 * is one the user sent ("send") or received ("receive"); answered in JSON as a
 * WhisperResultResponse. The groupware session goes in the cookie.
 */
public class WhisperDeleteRequest extends BaseRequest<WhisperResultResponse> {

    public WhisperDeleteRequest(String host, String hmailKey, String gatewayKey, boolean sentByMe, String uniqueId,
                                Response.Listener<WhisperResultResponse> listener, Response.ErrorListener errorListener) {
        // Method 1 is POST in Volley's Request.Method. This constructor takes hmailKey before
        // gatewayKey, but the header helper takes gatewayKey first, so the arguments are swapped
        // here.
        super(1, buildUrl(host), WhisperResultResponse.class, HttpHeaders.cookieHeaders(gatewayKey, hmailKey),
                buildParams(sentByMe, uniqueId), listener, errorListener);
        setShouldCache(false);
    }

    private static Map<String, String> buildParams(boolean sentByMe, String uniqueId) {
        Map<String, String> params = new HashMap<>();
        // A null id is sent as an empty value, so the parameter map never holds null.
        params.put("id", uniqueId == null ? "" : uniqueId);
        params.put("type", sentByMe ? "send" : "receive");
        params.put("bigdata_enabled", "true");
        return params;
    }

    private static String buildUrl(String host) {
        // host is placed after the https scheme as given, so it must not carry a scheme of its
        // own.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/delete", "https://", host);
        Logger2.logDebug("GWWhisperDeleteRequest", url);
        return url;
    }
}
