/*
 * A Volley request. The constructor builds the URL from the host and the encoded login key, turns
 * off caching and sets the retry policy. parseNetworkResponse decodes the body with Gson, and on
 * success deliverResponse hands the credentials to the listener. Failures reach the error listener
 * through Volley.
 */
package app.messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.miraria.globalmessenger.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

/**
 * Trades the messenger's login key for groupware credentials: GET
 * https://HOST/ngw/common/messenger_token?login_key=KEY&format=json, answered with
 * {"accountName": "...", "password": "..."} (the groupware account and its session key).
 * An answer without both values is delivered as an error.
 */
public class TokenRequest extends Request<AccountCredentials> {
    private final Response.Listener<AccountCredentials> listener;

    public TokenRequest(String host, String loginKey, Response.Listener<AccountCredentials> listener,
                        Response.ErrorListener errorListener) {
        super(Method.GET, buildUrl(host, loginKey), errorListener);
        this.listener = listener;
        setShouldCache(false);
        // DefaultRetryPolicy: a 60000 ms timeout, one retry and a backoff multiplier of 1. So the
        // retry gets 60000 + 60000 × 1 = 120000 ms.
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
    }

    private static String buildUrl(String host, String loginKey) {
        String key;
        try {
            // A null login key is sent as an empty value. Encoding keeps characters such as & or =
            // from breaking the query.
            key = URLEncoder.encode(loginKey == null ? "" : loginKey, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, so this fallback is not expected to
            // run.
            key = "";
        }
        // The scheme is fixed to https and the host is inserted as given, so a host that carried
        // its own scheme would appear after this one.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/common/messenger_token?login_key=%s&format=json", "https://", host, key);
        Logger2.logDebug("TokenRequest", url);
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        return HttpHeaders.defaultHeaders();
    }

    @Override
    protected Response<AccountCredentials> parseNetworkResponse(NetworkResponse response) {
        try {
            // The body is decoded with the charset from the response headers. Volley's
            // parseCharset falls back to ISO-8859-1 when none is given.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            AccountCredentials credentials = new Gson().fromJson(json, AccountCredentials.class);
            // Gson returns null for an empty body. That, like an answer that fails isValid,
            // becomes a ParseError rather than a success.
            if (credentials == null || !credentials.isValid()) {
                return Response.error(new ParseError(response));
            }
            return Response.success(credentials, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(AccountCredentials response) {
        listener.onResponse(response);
    }
}
