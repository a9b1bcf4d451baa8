package app.messenger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What a RequestFactory needs to build a request: the HTTP method (a Volley Request.Method
 * value), the URL and the extra headers.
 */
public final class RequestConfig {
    public final int method;
    public final String url;
    public final Map<String, String> headers;

    public RequestConfig(int method, String url, Map<String, String> headers) {
        this.method = method;
        this.url = url;
        this.headers = headers == null ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(headers));
    }
}
