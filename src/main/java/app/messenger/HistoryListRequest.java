/*
 * Builds a Volley GET for one page of the message history search and parses the JSON body into a
 * HistoryListModel with Gson. The constructor puts together the query URL from the room, the date
 * range, the keyword and the paging values, turns caching off and sets the retry policy. Volley
 * then runs parseNetworkResponse on a worker thread and passes the parsed model to
 * deliverResponse, which hands it to the listener. A body that can't be parsed reaches the error
 * listener as a ParseError.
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
import com.miraria.globalmessenger.model.history.HistoryListModel;
import com.miraria.globalmessenger.util.Logger2;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * One page of the message history search: GET
 * https://HOST/ngw/messenger/messenger/search?loginkey=KEY&format=json&roomkey=R&start_date=S&end_date=E&keyword=W&from=N&size=M
 * (dates as yyyy-MM-dd), answered as a {@link HistoryListModel} (rows of matching messages, newest first). Not cached.
 */
public class HistoryListRequest extends Request<HistoryListModel> {
    private final Response.Listener<HistoryListModel> listener;

    public HistoryListRequest(String host, String loginKey, String roomKey, String startDate, String endDate,
                              String keyword, int from, int size, Response.Listener<HistoryListModel> listener,
                              Response.ErrorListener errorListener) {
        super(Method.GET, buildUrl(host, loginKey, roomKey, startDate, endDate, keyword, from, size), errorListener);
        this.listener = listener;
        setShouldCache(false);
        // Each attempt gets a 60-second timeout and there is one retry. The backoff multiplier of
        // 1.0 keeps the retry's timeout at 60 seconds.
        setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
    }

    private static String buildUrl(String host, String loginKey, String roomKey, String startDate, String endDate,
                                   String keyword, int from, int size) {
        // Every string parameter is URL-encoded. The from and size values are the paging offset
        // and the page length, formatted with an English locale so the digits stay ASCII.
        String url = String.format(Locale.ENGLISH,
                "%s%s/ngw/messenger/messenger/search?loginkey=%s&format=json&roomkey=%s&start_date=%s&end_date=%s&keyword=%s&from=%d&size=%d",
                "https://", host, encode(loginKey), encode(roomKey), encode(startDate), encode(endDate), encode(keyword), from, size);
        // The login key is masked before the URL is logged. The text to replace is built from the
        // encoded key, because that is the form that appears in the URL.
        Logger2.logDebug("HistoryListRequest", url.replace("loginkey=" + encode(loginKey), "loginkey=***"));
        return url;
    }

    private static String encode(String value) {
        try {
            // A null parameter is sent as an empty value, not as the text "null".
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    @Override
    protected Response<HistoryListModel> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type response header, with UTF-8 when the header
            // names none.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            HistoryListModel model = new Gson().fromJson(json, HistoryListModel.class);
            // Gson gives null for an empty body, and that case is reported as a parse error
            // instead of a null success.
            if (model == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(model, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(HistoryListModel response) {
        listener.onResponse(response);
    }
}
