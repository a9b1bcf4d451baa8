/*
 * A base Volley request that sends an optional UTF-8 string body with the application/xml content
 * type. It turns the UTF-8 response text into a result through the subclass's fromXML. Parsed
 * results go to the listener given at construction, and caller headers, when supplied, replace
 * Volley's defaults.
 */
package app.messenger;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public abstract class XmlRequest<T> extends Request<T> {

    private final String body;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    public XmlRequest(int method, String url, Map<String, String> headers,
                      String body, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.body = body;
        this.headers = headers;
        this.listener = listener;
        // The timeout is 60 seconds with one retry. With a backoff multiplier of 1.0, the retry's
        // timeout grows to 60000 + 60000 × 1.0 = 120000 ms.
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0F));
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }

    protected abstract T fromXML(String xml);

    @Override
    public byte[] getBody() {
        try {
            // An encoding failure yields null, the same as having no body.
            return body == null ? null : body.getBytes("utf-8");
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Map<String, String> getHeaders() throws com.android.volley.AuthFailureError {
        // A null map falls back to the superclass headers, while an empty map sends no extra
        // headers.
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        String xml = "";
        try {

            xml = new String(
                    response.data, "utf-8");
            // Logs the full response text at verbose level, prefixed with the URL.
            Log.v("XMLRequest",getUrl()+" :"+xml);
            return Response.success(
                    fromXML(xml),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            // fromXML may throw JsonSyntaxException, which is reported as a JsonError that carries
            // the exception and the raw response text.
            return Response.error(new JsonError(e, xml));
        }
    }

    @Override
    public String getBodyContentType() {
        return "application/xml";
    }
}
