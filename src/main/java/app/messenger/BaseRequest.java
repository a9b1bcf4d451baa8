/*
 * Generic Volley request that sends optional caller-supplied headers and form parameters and turns
 * the response body into an object of the given class with Gson. Volley reads getHeaders and
 * getParams while building the call. It runs parseNetworkResponse on its worker thread, then
 * passes the parsed object to deliverResponse for the success listener. Failures go to the error
 * listener given to the constructor.
 */
package app.messenger;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class BaseRequest<T> extends Request<T> {
    private final Gson gson;
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private final Map<String, String> params;
    private final Response.Listener<T> listener;

    public BaseRequest(int method, String url, Class<T> clazz, Map<String, String> headers,
                       Map<String, String> params, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        gson = new Gson();
        this.params = params;
        this.clazz = clazz;
        this.headers = headers;
        this.listener = listener;
        int timeOut = 60000;
        int numRetries = 1;
        // Each attempt waits 60000 ms and there is one retry; with a backoff multiplier of 1.0
        // Volley adds the full current timeout on retry, so the second attempt waits 120000 ms.
        setRetryPolicy(new DefaultRetryPolicy(timeOut, numRetries, 1.0f));
    }

    /**
     * Returns a new mutable map on each call, holding only the form-encoding Content-Type, to pass
     * as the headers argument.
     */
    public static Map<String, String> headerUrlEncode() {
        Map<String, String> err = new HashMap<>();
        err.put("Content-Type", "application/x-www-form-urlencoded");

        return err;
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Null headers fall back to the base request's headers rather than an override.
        if (headers == null) return super.getHeaders();

        return headers;
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // With null params the base method is used, which supplies no form body.
        if (params == null) return super.getParams();

        return params;
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        // Declared before the try so the JsonSyntaxException branch can attach the raw text that
        // failed to parse.
        String json = "";
        try {
            json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            Log.v("GsonRequest", "GsonRequest response:" + json);

            // Cache headers of the response become the cache entry, so Volley can serve or
            // revalidate it later.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser
                    .parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new JsonError(e, json));
        }
    }
}
