/*
 * Builds a Volley request for one messenger history detail, whose response BaseRequest turns into
 * a HistoryDetailModel, with response caching turned off.
 */
package app.messenger;

import com.android.volley.Response;

import com.miraria.globalmessenger.model.history.HistoryDetailModel;

import java.util.Locale;
import java.util.Map;

public class HistoryDetailRequest extends BaseRequest<HistoryDetailModel> {
    public HistoryDetailRequest(String host, String uuid, String loginKey, Response.Listener<HistoryDetailModel> responseListener, Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET; headers and params are null, and the listeners receive either
        // the parsed model or the error.
        this(0, buildUrl(host, uuid, loginKey), HistoryDetailModel.class, null, null, responseListener, errorListener);
        // Caching is disabled after construction, so every call reaches the server.
        setShouldCache(false);
    }

    private static String buildUrl(String host, String uuid, String loginKey) {
        Locale locale = Locale.ENGLISH;
        String format = String.format(locale, "%s%s/ngw/messenger/messenger/detail?uuid=%s&loginkey=%s&format=json", "https://", host, uuid, loginKey);
        // the login key is left out of the log
        com.miraria.globalmessenger.util.Logger2.logInfo("FastHistoryDetailRequest", String.format(locale, "%s%s/ngw/messenger/messenger/detail?uuid=%s&format=json", "https://", host, uuid));
        return format;
    }

    public HistoryDetailRequest(int method, String url, Class<HistoryDetailModel> responseClass, Map<String, String> headers, Map<String, String> params, Response.Listener<HistoryDetailModel> responseListener, Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, params, responseListener, errorListener);
    }
}
