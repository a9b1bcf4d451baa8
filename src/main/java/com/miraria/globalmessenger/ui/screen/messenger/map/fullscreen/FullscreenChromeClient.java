/*
 * Moves a page's full-screen video into a container the activity supplies. The WebView calls
 * onShowCustomView with the video's view, which is added to activityVideoView while the normal
 * content is hidden. onHideCustomView undoes this and answers the WebView through the stored
 * callback. isVideoFullscreen is the state shared by both paths and onBackPressed, and the
 * listener is told after each switch.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map.fullscreen;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Chrome client that shows a page's full-screen video in the activity's video container: the
 * normal content is hidden while the video view is shown, and back or the page's own exit puts
 * it back. The listener hears each switch so the activity can hide or show the system bars.
 */
public class FullscreenChromeClient extends WebChromeClient {

    /** Told when full screen starts (true) or ends (false). */
    public interface FullscreenListener {
        void onToggleFullscreen(boolean fullscreen);
    }

    private final View activityNonVideoView;
    private final ViewGroup activityVideoView;
    private final View loadingView;
    private final VideoEnabledWebView webView;

    private boolean isVideoFullscreen;
    private View videoView;
    private CustomViewCallback videoViewCallback;
    private FullscreenListener fullscreenListener;

    public FullscreenChromeClient(View activityNonVideoView, ViewGroup activityVideoView, View loadingView,
                                  VideoEnabledWebView webView) {
        this.activityNonVideoView = activityNonVideoView;
        this.activityVideoView = activityVideoView;
        this.loadingView = loadingView;
        this.webView = webView;
    }

    public boolean isVideoFullscreen() {
        return isVideoFullscreen;
    }

    public void setFullscreenListener(FullscreenListener listener) {
        this.fullscreenListener = listener;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Without a container, full screen is refused at once by telling the WebView its view is
        // already hidden.
        if (activityVideoView == null) {
            callback.onCustomViewHidden();
            return;
        }
        isVideoFullscreen = true;
        videoView = view;
        // The view and callback are kept so onHideCustomView can remove the view and answer the
        // WebView.
        videoViewCallback = callback;
        if (activityNonVideoView != null) {
            // INVISIBLE rather than GONE, so the content keeps its place in the layout while the
            // video covers it.
            activityNonVideoView.setVisibility(View.INVISIBLE);
        }
        activityVideoView.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        activityVideoView.setVisibility(View.VISIBLE);
        if (fullscreenListener != null) {
            fullscreenListener.onToggleFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // Guards against a second hide, for example back being pressed and then the page exiting,
        // so the callback fires once per show.
        if (!isVideoFullscreen) {
            return;
        }
        isVideoFullscreen = false;
        if (activityVideoView != null) {
            activityVideoView.setVisibility(View.INVISIBLE);
            activityVideoView.removeView(videoView);
        }
        if (activityNonVideoView != null) {
            activityNonVideoView.setVisibility(View.VISIBLE);
        }
        if (videoViewCallback != null) {
            videoViewCallback.onCustomViewHidden();
        }
        // Cleared so the next show starts fresh and the old view is not held.
        videoView = null;
        videoViewCallback = null;
        if (fullscreenListener != null) {
            fullscreenListener.onToggleFullscreen(false);
        }
    }

    @Override
    public View getVideoLoadingProgressView() {
        // Made visible and returned as the loading indicator for the video; without one,
        // WebChromeClient's default is used.
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
            return loadingView;
        }
        return super.getVideoLoadingProgressView();
    }

    /** Leaves full screen if shown; returns whether it did. */
    public boolean onBackPressed() {
        if (isVideoFullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }
}
