/*
 * Builds a keyword search over SOP categories and delivers the result as an
 * SOPSubCategoryResponse. It calls the same list_category_119 path as SOPCategoryListRequest,
 * adding page, limit and keyword. Only the keyword is URL-encoded. It sends default headers
 * instead of cookie headers, and caching is disabled.
 */
package com.miraria.globalmessenger.client.fire119.sop119;

import com.android.volley.Response;

import android.content.Context;

import app.messenger.BaseRequest;
import app.messenger.HttpHeaders;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.net.URLEncoder;
import java.util.Locale;

public class SOPSearchCategoryListRequest extends BaseRequest<SOPSubCategoryResponse> {

    private static final String TAG = SOPSearchCategoryListRequest.class.getSimpleName();

    public SOPSearchCategoryListRequest(Context ctx,
                                        String roomKey,
                                        String loginKey,
                                        int page,
                                        int limit,
                                        String keyword,
                                        Response.Listener<SOPSubCategoryResponse> listener,
                                        Response.ErrorListener errorListener) {
        // Unlike the other requests here, no cookie values are passed;
        // HttpHeaders.defaultHeaders() supplies the headers. Method code 0 is GET in Volley's
        // Request.Method.
        super(0,
                buildURL(ctx, roomKey, loginKey, page, limit, keyword),
                SOPSubCategoryResponse.class,
                HttpHeaders.defaultHeaders(),
                null,
                listener,
                errorListener);

        // Search results are never cached, so repeating the same keyword refetches.
        setShouldCache(false);

    }

    private static String buildURL(Context ctx, String roomKey, String loginKey, int page, int limit, String keyword) {
        // The keyword is encoded before formatting, so reserved characters cannot split the query.
        // roomKey and loginKey are inserted as given.
        String encodeKeyword = urlEncode(keyword);
        String schemeHost_ip = SessionUtil.getLastDomain(ctx);

        // Locale.ENGLISH keeps %d output in ASCII digits. Page 2, limit 20 and keyword "a b" give
        // ...&page=2&limit=20&keyword=a+b.
        String url = String.format(Locale.ENGLISH,
                "%s%s/ngw/admin/messenger/list_category_119?room_key=%s&login_key=%s&page=%d&limit=%d&keyword=%s",
                "https://", schemeHost_ip, roomKey, loginKey, page, limit, encodeKeyword);
        Logger2.logDebug(TAG, url);
        return url;
    }

    // Falls back to the raw value when encoding fails
    private static String urlEncode(String value) {
        try {
            // URLEncoder uses form encoding: a space becomes "+", and non-ASCII characters become
            // UTF-8 percent escapes. A null value makes encode throw NullPointerException, so the
            // catch returns null, which later formats as null.
            return URLEncoder.encode(value, "utf-8");
        } catch (Exception e) {
            // The stack trace is printed, and the request still proceeds with the raw value.
            e.printStackTrace();
            return value;
        }
    }
}
