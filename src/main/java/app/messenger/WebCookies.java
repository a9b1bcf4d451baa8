/*
 * setCookies writes the gateway session and mail key cookies for one site into the shared WebView
 * CookieManager, then forces them to storage so web views loaded afterwards see them.
 */
package app.messenger;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Gives the app's web views the groupware session cookies (MIRARIA_GW and hmail_key, the same
 * pair the HTTP requests send in their Cookie header) for one host.
 */
public final class WebCookies {
    private WebCookies() {
    }

    public static void setCookies(Context context, String scheme, String gatewaySession, String mailKey, String host) {
        String url = scheme + host;
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, "MIRARIA_GW=" + gatewaySession + "; path=/");
        cookieManager.setCookie(url, "hmail_key=" + mailKey + "; path=/");
        // flush exists from API 21; older devices sync through CookieSyncManager instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }
}
