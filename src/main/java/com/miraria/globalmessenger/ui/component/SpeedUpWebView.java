/*
 * Configures a WebView for pages that rely on JavaScript and DOM storage. It uses a hardware layer
 * on KitKat and later and a software layer before that. It enables the wide viewport, database,
 * DOM storage, file access and an app cache in the app's cache directory, and it turns off zoom
 * and multiple windows.
 */
package com.miraria.globalmessenger.ui.component;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class SpeedUpWebView extends WebView {

    public SpeedUpWebView(Context context) {
        this(context, null, 0);
    }

    public SpeedUpWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpeedUpWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings settings = getSettings();
        settings.setUseWideViewPort(true);
        settings.setDatabaseEnabled(true);
        settings.setJavaScriptEnabled(true);

        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAppCacheEnabled(true);
        settings.setAppCachePath(context.getCacheDir().getAbsolutePath());
        settings.setSupportZoom(false);
        settings.setSupportMultipleWindows(false);

        // LOAD_NO_CACHE skips the HTTP cache, so every load goes to the network.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        }

        int SDK_INT = Build.VERSION.SDK_INT;
    }
}
