/*
 * Builds a request for the top-level SOP category list of one room and delivers it as an
 * SOPCategoryResponse. The URL carries the room key and login key under the session's last domain.
 * Cookie headers carry the session, and caching is disabled so the list is always refetched.
 */
package com.miraria.globalmessenger.client.fire119.sop119;

import com.android.volley.Response;

import android.content.Context;

import app.messenger.BaseRequest;
import app.messenger.HttpHeaders;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

public class SOPCategoryListRequest extends BaseRequest<SOPCategoryResponse> {

    private static final String TAG = SOPCategoryListRequest.class.getSimpleName();

    public SOPCategoryListRequest(Context ctx,
                                  String cookieName,
                                  String cookieValue,
                                  String roomKey,
                                  String loginKey,
                                  Response.Listener<SOPCategoryResponse> listener,
                                  Response.ErrorListener errorListener) {
        // Method code 0 is GET in Volley's Request.Method. The URL is built statically because
        // nothing may run before super().
        super(0,
                buildURL(ctx, roomKey, loginKey),
                SOPCategoryResponse.class,
                HttpHeaders.cookieHeaders(cookieName, cookieValue),
                null,
                listener,
                errorListener);

        // Each dispatch fetches fresh categories rather than a cached copy.
        setShouldCache(false);

    }

    private static String buildURL(Context ctx,
                                   String roomKey,
                                   String loginKey) {
        // roomKey "r1" and loginKey "abc" give ...list_category_119?room_key=r1&login_key=abc. A
        // null key is printed as the text null.
        String url = String.format(Locale.ENGLISH,
                "%s%s/ngw/admin/messenger/list_category_119?room_key=%s&login_key=%s",
                "https://", SessionUtil.getLastDomain(ctx), roomKey, loginKey);
        // The debug log records the login key as part of the URL.
        Logger2.logDebug(TAG, url);
        return url;
    }
}
