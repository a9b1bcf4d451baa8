/*
 * Builds a request for one page of message search results and parses the reply into a
 * FastHistoryListModel. The constructor builds the full URL and hands it to the base request;
 * caching is turned off so each search goes to the server. The page size is fixed at 20, and the
 * caller chooses only the start offset, the date range, the sort direction and the keyword.
 */
package app.messenger;

import android.text.TextUtils;

import com.miraria.globalmessenger.model.fasthistory.FastHistoryListModel;
import com.miraria.globalmessenger.util.Logger2;

import java.net.URLEncoder;
import java.util.Locale;

import com.android.volley.Response;

public class FastHistoryRequest extends BaseRequest<FastHistoryListModel> {

    public FastHistoryRequest(String baseHost, String roomKey, int startIndex, String startDate, String endDate, boolean isOldToNew, String keyword, String loginKey, Response.Listener<FastHistoryListModel> listener, Response.ErrorListener errorListener) {
        // Method 0 is Volley's GET, and every search parameter travels in the query string built
        // below.
        super(0, buildSearchUrl(baseHost, roomKey, startIndex, 20, startDate, endDate, keyword, loginKey, isOldToNew), FastHistoryListModel.class, null, null, listener, errorListener);
        setShouldCache(false);
    }

    private static String buildSearchUrl(String baseHost, String roomKey, int startIndex, int countPerPage, String startDate, String endDate, String keyword, String loginKey, boolean isOldToNew) {
        // Only the keyword is URL-encoded; the other values are inserted as given. The sort
        // direction is "asc" when isOldToNew is true and "desc" otherwise.
        String url = String.format(Locale.ENGLISH, "%s%s/ngw/messenger/messenger/new_search?loginkey=%s&format=json&start_date=%s&end_date=%s&sort=%s&from=%d&size=%d&keyword=%s",
                "https://", baseHost, loginKey, startDate, endDate, isOldToNew ? "asc" : "desc", startIndex, countPerPage, encodeUtf8(keyword));
        // The roomkey parameter is left out entirely when roomKey is null or empty.
        if (!TextUtils.isEmpty(roomKey))
            url += "&roomkey=" + roomKey;

        // the login key is masked before logging
        Logger2.logDebug("FastHistoryListRequest", url.replace("loginkey=" + loginKey, "loginkey=***"));
        return url;
    }

    /**
     * Any exception, including one raised for a null keyword, leaves the text as it was, so it is
     * returned unencoded.
     */
    private static String encodeUtf8(String text) {
        try {
            text = URLEncoder.encode(text, "utf-8");
        } catch (Exception e) {
        }
        return text;
    }

}
