/*
 * Builds a request for the detail of one dispatch push alarm, chosen by its dsr_seq, and hands the
 * result to the listener as a PushAlarmDetailResponse. The URL is built once by a static helper
 * from the session's last domain, the login key and the sequence. The cookie name and value become
 * the request headers. Response caching is switched off after construction.
 */
package com.miraria.globalmessenger.client.fire119.pushalarm119;

import com.android.volley.Response;

import android.content.Context;

import app.messenger.BaseRequest;
import app.messenger.HttpHeaders;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

public class GetPushAlarmDetail119 extends BaseRequest<PushAlarmDetailResponse> {
    private static final String TAG = GetPushAlarmDetail119.class.getSimpleName();

    public GetPushAlarmDetail119(Context ctx,
                                 String cookieName,
                                 String cookieValue,
                                 String dsrSeq,
                                 String loginKey,
                                 Response.Listener<PushAlarmDetailResponse> listener,
                                 Response.ErrorListener errorListener) {
        // The URL comes from a static method because Java allows no instance work before super().
        // The leading 0 is the method code passed to BaseRequest; in Volley's Request.Method, 0 is
        // GET.
        super(0,
                buildURL(ctx, loginKey, dsrSeq),
                PushAlarmDetailResponse.class,
                HttpHeaders.cookieHeaders(cookieName, cookieValue),
                null,
                listener,
                errorListener);

        // Volley's setShouldCache(false) keeps this response out of the cache, so every dispatch
        // goes to the network.
        setShouldCache(false);

    }

    private static String buildURL(Context ctx,
                                   String loginKey,
                                   String dsrSeq) {
        String url = String.format(Locale.ENGLISH,
                "%s%s/ngw/fireman/dispatchpush/detail_dispatchpush?login_key=%s&dsr_seq=%s",
                "https://", SessionUtil.getLastDomain(ctx), loginKey, dsrSeq);
        // The logged URL includes the login key.
        Logger2.logDebug(TAG, url);
        return url;
    }
}
