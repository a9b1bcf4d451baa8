/*
 * Builds a request for the SOP subcategories under one parent, named by upcate, within a room. It
 * delivers the result as an SOPSubCategoryResponse. The URL suffix is formatted first and then
 * joined to the scheme and the session's last domain. Cookie headers carry the session, and
 * caching is disabled.
 */
package com.miraria.globalmessenger.client.fire119.sop119;

import com.android.volley.Response;

import android.content.Context;

import app.messenger.BaseRequest;
import app.messenger.HttpHeaders;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

public class SOPSubCategoryListRequest extends BaseRequest<SOPSubCategoryResponse> {

    private static final String TAG = SOPSubCategoryListRequest.class.getSimpleName();

    public SOPSubCategoryListRequest(Context ctx,
                                     String cookieName,
                                     String cookieValue,
                                     String roomKey,
                                     String loginKey,
                                     String upcate,
                                     Response.Listener<SOPSubCategoryResponse> listener,
                                     Response.ErrorListener errorListener) {
        // Method code 0 is GET in Volley's Request.Method. The URL is built in a static helper
        // since nothing may run before super().
        super(0,
                buildURL(ctx, roomKey, loginKey, upcate),
                SOPSubCategoryResponse.class,
                HttpHeaders.cookieHeaders(cookieName, cookieValue),
                null,
                listener,
                errorListener);

        // Each expansion of a parent refetches its children instead of reading a cached reply.
        setShouldCache(false);

    }

    private static String buildURL(Context ctx,
                                   String roomKey,
                                   String loginKey,
                                   String upcate) {
        // Only the path and query are formatted. roomKey "r1", loginKey "abc" and upcate "7" give
        // /ngw/admin/messenger/list_sub_category_119?room_key=r1&login_key=abc&upcate=7.
        String suffix = String.format(Locale.ENGLISH,
                "/ngw/admin/messenger/list_sub_category_119?room_key=%s&login_key=%s&upcate=%s",
                roomKey, loginKey, upcate);
        // Concatenation turns a null domain into the text null in the URL.
        String url = "https://" + SessionUtil.getLastDomain(ctx) + suffix;
        // Logs the full URL, login key included.
        Logger2.logDebug(TAG, url);
        return url;
    }
}
