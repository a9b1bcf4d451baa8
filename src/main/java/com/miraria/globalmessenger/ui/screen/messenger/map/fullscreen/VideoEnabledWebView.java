/*
 * A WebView that remembers its chrome client when that client is a FullscreenChromeClient. This
 * lets it answer isVideoFullscreen and, on destroy, first leave full screen through the client's
 * onBackPressed.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map.fullscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * A WebView whose pages may play video full screen through a {@link FullscreenChromeClient};
 * destroying it first leaves full screen.
 */
public class VideoEnabledWebView extends WebView {

    private FullscreenChromeClient fullscreenClient;

    public VideoEnabledWebView(Context context) {
        super(context);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoEnabledWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // Any other client, or null, clears the stored one, so the checks below never reach a
        // client no longer in use.
        fullscreenClient = client instanceof FullscreenChromeClient ? (FullscreenChromeClient) client : null;
        super.setWebChromeClient(client);
    }

    /** Whether a video of the page is shown full screen now. */
    public boolean isVideoFullscreen() {
        return fullscreenClient != null && fullscreenClient.isVideoFullscreen();
    }

    @Override
    public void destroy() {
        if (fullscreenClient != null) {
            // Puts the page's views back and answers the video callback before the WebView is torn
            // down.
            fullscreenClient.onBackPressed();
        }
        super.destroy();
    }
}
