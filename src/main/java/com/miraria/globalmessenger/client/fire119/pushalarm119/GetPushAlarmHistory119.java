/*
 * Builds a request for one page of dispatch push alarm history and delivers it as a
 * PushAlarmHistory119Response. Paging values arrive as Strings and go into the URL unchanged. The
 * URL is built with the session's last domain and the login key. Cookie headers carry the session,
 * and caching is disabled.
 */
package com.miraria.globalmessenger.client.fire119.pushalarm119;

import com.android.volley.Response;

import android.content.Context;

import app.messenger.BaseRequest;
import app.messenger.HttpHeaders;

import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

public class GetPushAlarmHistory119 extends BaseRequest<PushAlarmHistory119Response> {

    private static final String TAG = GetPushAlarmHistory119.class.getSimpleName();

    public GetPushAlarmHistory119(Context ctx,
                                  String cookieName,
                                  String cookieValue,
                                  String limit,
                                  String page,
                                  String loginKey,
                                  Response.Listener<PushAlarmHistory119Response> listener,
                                  Response.ErrorListener errorListener) {
        // The constructor takes limit, page, loginKey, but buildURL takes loginKey, limit, page.
        // Keep that order when changing either signature. Method code 0 is GET in Volley's
        // Request.Method.
        super(0,
                buildURL(ctx, loginKey, limit, page),
                PushAlarmHistory119Response.class,
                HttpHeaders.cookieHeaders(cookieName, cookieValue),
                null,
                listener,
                errorListener);

        // Without this, Volley could serve a cached page instead of the current history.
        setShouldCache(false);

    }

    private static String buildURL(Context ctx,
                                   String loginKey,
                                   String limit,
                                   String page) {
        // limit "20", page "1" and loginKey "abc" give ...?login_key=abc&limit=20&page=1. Since
        // limit and page are Strings, no numeric check is made here.
        String url = String.format(Locale.ENGLISH,
                "%s%s/ngw/fireman/dispatchpush/list_dispatchpush_one?login_key=%s&limit=%s&page=%s",
                "https://", SessionUtil.getLastDomain(ctx), loginKey, limit, page);
        // Logs the full URL, login key included, at debug level.
        Logger2.logDebug(TAG, url);
        return url;
    }
}
