/*
 * Shows a server-hosted fire-map history page for one room in a WebView and lets that page start a
 * CSV export download. onCreate wires the toolbar, a touch-blocking overlay and the WebView, then
 * loadMapPage builds the page URL from the room key, login key and admin flag. On API 21 and later
 * the URL loads directly; on older versions session cookies are set first, sometimes after a
 * TokenRequest whose failure goes to RefreshFailureCallback. The overlay is driven by
 * showLoading/hideLoading and the loadingShown flag, while LoadingHandler messages from the
 * WebViewClient toggle a separate page-load indicator. onDestroy tears down the WebView, cancels
 * requests tagged with requestTag and cancels any running DownloadThread.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map;

import com.android.volley.Response;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.component.SpeedUpWebView;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import app.messenger.AccountCredentials;
import app.messenger.ConnectionAwareActivity;
import app.messenger.WebCookies;
import app.messenger.DownloadCallback;
import app.messenger.HttpDownloader;
import app.messenger.HttpHeaders;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;

public class FireMapExploreActivity extends ConnectionAwareActivity {

    private static final String TAG = "FireMapExploreActivity";
    private static final String BUNDLE_ROOM_KEY = "BUNDLE_ROOM_KEY";
    /**
     * Used both to build the map URL and to turn the stored server host into a parseable URI in
     * startExport.
     */
    private static final String PROTOCOL = "https://";

    private SpeedUpWebView webView;
    private View webLoadingView;
    private ViewGroup loadingView;
    private ViewGroup webViewContainer;
    /**
     * Set to a random UUID in onCreate, so cancelAll in onDestroy cancels only the requests this
     * activity instance queued.
     */
    private String requestTag;
    private DownloadThread downloadThread;

    /**
     * True while the full-screen overlay is visible; loadMapPage returns early while it is set, so
     * no second load starts during a credential fetch or an export.
     */
    private boolean loadingShown;
    /**
     * Created at field initialisation, so its messages are handled on the thread that builds the
     * activity.
     */
    private LoadingHandler loadingHandler = new LoadingHandler(this);

    /**
     * The overlay consumes every touch (see onCreate), so the page cannot be used until
     * hideLoading runs.
     */
    private void showLoading() {
        loadingShown = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    private void setupWebView() {
        webView.addJavascriptInterface(new JsInterface(this), "JSInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Dropping the pending 5-second fallback first matters when pages load back to
                // back: if page A starts at 0 s and finishes at 1 s and page B starts at 2 s, A's
                // leftover delayed dismiss would otherwise hide B's indicator at 5 s.
                loadingHandler.removeMessages(LoadingHandler.DISMISS_WEB_VIEW_LOADING);
                loadingHandler.sendEmptyMessage(LoadingHandler.DISMISS_WEB_VIEW_LOADING);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingHandler.sendEmptyMessage(LoadingHandler.SHOW_WEB_VIEW_LOADING);
                // Fallback that hides the indicator after 5000 ms even if onPageFinished never
                // arrives.
                loadingHandler.sendEmptyMessageDelayed(LoadingHandler.DISMISS_WEB_VIEW_LOADING, 5000L);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, final WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                if (Build.VERSION.SDK_INT >= 21) {
                    // On a 401 an auto-login is started and a dialog offers a retry: "No" finishes
                    // the activity, "Yes" reloads with the room key from the launch intent and the
                    // admin flag read again from the session.
                    if (errorResponse.getStatusCode() == 401) {
                        // relogin then show dialog
                        MessengerCenterService.startWebAutoLogin(FireMapExploreActivity.this);
                        // runOnUiThread makes sure the dialog is built and shown on the main
                        // thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                createDialog(FireMapExploreActivity.this, getString(R.string.alert_confirm_title),
                                        getString(R.string.map_error_cannot_get_new_token), getString(android.R.string.no), getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                    FireMapExploreActivity.this.finish();
                                                } else {
                                                    loadMapPage(getIntent().getStringExtra(BUNDLE_ROOM_KEY), SessionUtil.isRoomAdmin(FireMapExploreActivity.this));
                                                }
                                            }
                                        }).show();
                            }
                        });
                    }
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Package-private so RefreshFailureCallback and the DownloadThread callbacks can call it;
     * clearing loadingShown is what lets a later loadMapPage call pass its guard.
     */
    final void hideLoading() {
        loadingShown = false;
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Runs on the UI thread, posted by JsInterface; a null URL or missing server info returns
     * without showing the overlay.
     */
    private void startExport(String url) {
        ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        if (url == null || serverAddress == null) {
            return;
        }
        Uri uri = Uri.parse(url);
        // Prefixing the scheme lets Uri pull out just the host part of the stored server value,
        // which the export URL's host is then compared against.
        String serverHost = Uri.parse(PROTOCOL + serverAddress.getHost()).getHost();
        // The session cookies are sent with the download, so only http or https URLs whose host
        // matches the session's server are accepted; another host or a scheme such as file returns
        // before anything starts.
        if ((!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))
                || serverHost == null || !serverHost.equalsIgnoreCase(uri.getHost())) {
            // only export from the messenger server the session belongs to
            return;
        }
        showLoading();
        // These two values become the cookie headers of the export request.
        String hMailKey     = SessionUtil.getHMailKey(this);
        String mirariaSession    = SessionUtil.getMirariaSession(this);
        // Every export targets the same file name resolved through FileStorage; the thread reports
        // back through its callbacks, which hide the overlay again.
        downloadThread = new DownloadThread(this,
                url,
                new File(FileStorage.resolveDefaultFile("export_history.csv")),
                hMailKey, mirariaSession);
        downloadThread.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestTag = UUID.randomUUID().toString();
        setContentView(R.layout.activity_fire_map_history);
        setTitle(getString(R.string.fire_map_explore));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundResource(R.color.fire_room_bg_color);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    onBackPressed();
            }
        });

        webViewContainer = findViewById(R.id.vg_web_view);
        webLoadingView = findViewById(R.id.web_view_loading);
        loadingView = findViewById(R.id.vg_loading);
        // The listener returns true, so touches on the overlay never reach the WebView underneath.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // we eat the event
                return true;
            }
        });

        webView = (SpeedUpWebView) findViewById(R.id.speedWebView);
        setupWebView();
        // The room key comes from the intent extra written by start().
        loadMapPage(getIntent().getStringExtra(BUNDLE_ROOM_KEY), SessionUtil.isRoomAdmin(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The WebView is detached from its container before destroy(), loading about:blank stops
        // the current page, and clearing both clients keeps late callbacks from reaching this
        // activity.
        if (webView != null) {
            // detach and tear down the WebView to release it
            webViewContainer.removeView(webView);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }

        // Cancelling the tagged TokenRequest keeps Volley from delivering its listener, which
        // would load into the now-null webView.
        RequestManager.getInstance(this).getRequestQueue().cancelAll(requestTag);

        // Cancelling stops the transfer; any callback that still fires is guarded by the thread's
        // weak reference.
        if (downloadThread != null) {
            downloadThread.cancel();
            downloadThread = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private String buildMapUrl(String hostname, String roomKey, String loginKey, boolean isAdmin) {
        return String.format(Locale.ENGLISH, "%s%s/ngw/fireman/view/map_history?room_key=%s&login_key=%s&admin=%d",
                             PROTOCOL,
                             hostname,
                             roomKey,
                             loginKey,
                             (isAdmin ? 1 : 0));
    }

    /**
     * Called from onCreate and from both retry dialogs; with no server info it shows a toast and
     * finishes instead of loading.
     */
    void loadMapPage(final String roomKey, final boolean isAdmin) {
        ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        if (serverAddress == null) {
            Toast.makeText(this, R.string.map_error_get_token, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Skips the load while the overlay is up, such as during a token fetch or an export.
        if (loadingShown) {
            return;
        }

        final String loginKey = SessionUtil.getLoginKey(this);
        
        // API 21 and later load the URL directly; older versions need cookies set on the WebView
        // first.
        if (Build.VERSION.SDK_INT >= 21) {
            final String url = buildMapUrl(serverAddress.getHost(), roomKey, loginKey, isAdmin);
            // the login key is masked in the log
            Logger2.logDebug(TAG, buildMapUrl(serverAddress.getHost(), roomKey, "***", isAdmin));
            webView.loadUrl(url);
        } else {
            // The overlay stays up until loadMapWithCookies or RefreshFailureCallback hides it.
            showLoading();

            final String mirariaSession = SessionUtil.getMirariaSession(this);
            final String hMailKey = SessionUtil.getHMailKey(this);

            // fetch fresh credentials only when not logged in
            if (!SessionUtil.isLoggedIn(this)) {
                // On success the returned password and account name are saved and used for the
                // cookies; on failure RefreshFailureCallback shows a retry dialog.
                Request<AccountCredentials> refreshTokenRequest = new TokenRequest(serverAddress.getHost(), loginKey, new Response.Listener<AccountCredentials>() {

                    @Override
                    public void onResponse(AccountCredentials accountCredentials) {
                        SessionUtil.saveCredentials(FireMapExploreActivity.this,
                                                    accountCredentials.getPassword(),
                                                    accountCredentials.getAccountName());
                        loadMapWithCookies(serverAddress.getHost(), roomKey, loginKey, accountCredentials.getPassword(), accountCredentials.getAccountName(), isAdmin);
                    }
                }, new RefreshFailureCallback(this, roomKey, isAdmin));
                // The tag ties the request to this instance so onDestroy can cancel it.
                refreshTokenRequest.setTag(requestTag);
                RequestManager.getInstance(this).add(refreshTokenRequest);
            } else {
                loadMapWithCookies(serverAddress.getHost(), roomKey, loginKey, hMailKey, mirariaSession, isAdmin);
            }
        }
    }

    private void loadMapWithCookies(String hostname, String roomKey, String loginKey, String hMailKey, String mirariaSession, boolean isAdmin) {
        hideLoading();
        // Cookies are set before loadUrl so the first page request already carries them.
        WebCookies.setCookies(this, "https://", mirariaSession, hMailKey, hostname);

        final String url = buildMapUrl(hostname, roomKey, loginKey, isAdmin);
        // the login key is masked in the log
        Logger2.logDebug(TAG, buildMapUrl(hostname, roomKey, "***", isAdmin));
        webView.loadUrl(url);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The dialog
     * comes back unshown, so callers must call show().
     */
    AlertDialog createDialog(Context context, String title, String message, String negative, String possitive, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder htmlDialog = new AlertDialog.Builder(context);
        htmlDialog.setTitle(title);
        htmlDialog.setMessage(message);
        htmlDialog.setNegativeButton(negative, listener);
        htmlDialog.setPositiveButton(possitive, listener);

        // the dialog cannot be dismissed without choosing one of its buttons
        htmlDialog.setCancelable(false);

        AlertDialog d = htmlDialog.create();

        return d;
    }

    /**
     * Holds the activity weakly, so queued messages such as the 5-second delayed dismiss do not
     * keep a finished activity alive; a collected activity makes the message a no-op. It only
     * toggles webLoadingView, never the overlay.
     */
    private static class LoadingHandler extends Handler {

        private static final int DISMISS_WEB_VIEW_LOADING = 2;
        private static final int SHOW_WEB_VIEW_LOADING = 1;
        private WeakReference<FireMapExploreActivity> activityRef;

        public LoadingHandler(FireMapExploreActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FireMapExploreActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case SHOW_WEB_VIEW_LOADING:
                    activity.webLoadingView.setVisibility(View.VISIBLE);
                    break;
                case DISMISS_WEB_VIEW_LOADING:
                    activity.webLoadingView.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Registered under the name "JSInterface", so page script calls onExportButtonClick(url).
     * WebView invokes these methods on a background thread, which is why the work is posted to the
     * UI thread.
     */
    private static class JsInterface {

        private WeakReference<FireMapExploreActivity> activityRef;

        public JsInterface(FireMapExploreActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @JavascriptInterface
        public void onExportButtonClick(final String url) {
            final FireMapExploreActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.startExport(url);
                }
            });
        }
    }

    /**
     * Runs the blocking HttpDownloader.download call off the main thread and reports the result
     * back on the UI thread through the weakly held activity.
     */
    private static class DownloadThread extends Thread {

        WeakReference<FireMapExploreActivity> activityRef;
        HttpDownloader downloader;
        String url;
        File targetFile;
        String hMailKey;
        String session;
        /**
         * Recorded in onStart and kept at least 1; onProgress does not read it.
         */
        long contentLength;

        private DownloadThread(FireMapExploreActivity activity, String url, File targetFile, String hMailKey, String session) {
            this.activityRef = new WeakReference<>(activity);
            this.downloader = new HttpDownloader(activity);
            this.url = url;
            this.targetFile = targetFile;
            this.hMailKey = hMailKey;
            this.session = session;
        }

        /**
         * Stops the downloader and also interrupts the thread in case it is blocked.
         */
        void cancel() {
            downloader.cancel();
            interrupt();
        }

        @Override
        public void run() {
            // A GET request carrying the session and hMailKey cookies that writes into targetFile;
            // completion and error both hide the overlay and show a toast.
            downloader.download(url,
                                "GET",
                                HttpHeaders.cookieHeaders(session, hMailKey),
                                null,
                                targetFile,
                                new DownloadCallback() {
                        @Override
                        public void onStart(String uid, File targetFile, long contentLength) {
                            DownloadThread.this.contentLength = contentLength;
                            // A reported length of 0 or less, such as -1, is stored as 1.
                            if (DownloadThread.this.contentLength <= 0) {
                                // keep a positive length when none is reported
                                DownloadThread.this.contentLength = 1;
                            }
                        }

                        @Override
                        public void onProgress(String uid, File targetFile, long downloadedSize) {
                            // progress is not shown
                        }

                        @Override
                        public void onCompleted(String uid, String responseText, File file) {
                            // Without a live activity the result is dropped silently.
                            final FireMapExploreActivity activity = activityRef.get();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.hideLoading();
                                        Toast.makeText(activity, R.string.map_track_location_gps_download_success, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(int errorCode, String error, File file, Throwable e) {
                            final FireMapExploreActivity activity = activityRef.get();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.hideLoading();
                                        Toast.makeText(activity, R.string.whisper_download_file_error, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Entry point: stores the room key under BUNDLE_ROOM_KEY, which onCreate and the 401 retry
     * read back.
     */
    public static void start(Context context, String roomKey) {
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_ROOM_KEY, roomKey);
        launch(context, bundle);
    }

    /**
     * Connection changes are ignored on this screen.
     */
    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
    }

    /**
     * A null bundle starts the activity without extras, so the room key read in onCreate is null.
     */
    private static void launch(Context context, Bundle bundle) {
        Intent intent = new Intent(context, FireMapExploreActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }
}
