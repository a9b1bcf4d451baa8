/*
 * Builds a BaseRequest asking the domain's webdisk save path to store the item identified by no,
 * with module fixed to whisper and bigdata_enabled set to true; the reply is decoded as
 * WebdiskSaveResponse. The convenience constructor computes the URL, headers and parameters
 * statically and delegates to the general constructor, which passes everything unchanged to
 * BaseRequest.
 */
package app.messenger;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WebdiskSaveRequest extends BaseRequest<WebdiskSaveResponse> {
    public WebdiskSaveRequest(
            final String domain,
            final String userKey,
            final String userId,
            final String no,
            Response.Listener<WebdiskSaveResponse> responseListener,
            Response.ErrorListener errorListener
    ) {
        // The constructor takes userKey before userId, but cookieHeaders receives userId first;
        // callers must keep that order straight.
        this(1,
                buildUrl(domain),
                WebdiskSaveResponse.class,
                HttpHeaders.cookieHeaders(userId, userKey),
                buildParams(no),
                responseListener,
                errorListener);

        // Caching is off so that a save reply is not reused from a cache.
        setShouldCache(false);
    }

    private static String buildUrl(final String domain) {
        return String.format(Locale.ENGLISH,
                "%s%s/ngw/common/webdisk_save",
                "https://",
                domain);
    }

    private static HashMap<String, String> buildParams(final String no) {
        HashMap<String, String> params = new HashMap<>();
        params.put("module", "whisper");
        params.put("no", no);
        params.put("bigdata_enabled", "true");
        return params;
    }

    public WebdiskSaveRequest(int method,
                                 String url,
                                 Class<WebdiskSaveResponse> responseClass,
                                 Map<String, String> headers,
                                 Map<String, String> requestParams,
                                 Response.Listener<WebdiskSaveResponse> responseListener,
                                 Response.ErrorListener errorListener) {
        super(method, url, responseClass, headers, requestParams, responseListener, errorListener);
    }
}
