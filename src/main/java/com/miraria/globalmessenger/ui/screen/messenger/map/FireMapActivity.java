/*
 * Shows a fire-room map page from the session's server inside a video-capable WebView, and lets
 * the page start a CSV export download. onCreate sets up the toolbar and the WebView, then loadMap
 * builds the map URL from the server host, room key, device id and admin flag. On older platforms
 * loadMap sets session cookies first, fetching credentials with a tagged token request when not
 * logged in. Two indicators are kept apart: a full-screen overlay tied to the loading flag that
 * blocks touches, and a small page spinner that LoadingHandler drives from WebView page events.
 * The page calls back through JsBridge to start a MapExportTask thread, whose results return to
 * the UI thread, and onDestroy tears down the WebView and cancels tagged requests and any running
 * export.
 */
package com.miraria.globalmessenger.ui.screen.messenger.map;

import com.android.volley.Response;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.messenger.fireman.sop.SOPCategory119Activity;
import com.miraria.globalmessenger.ui.screen.messenger.map.fullscreen.FullscreenChromeClient;
import com.miraria.globalmessenger.ui.screen.messenger.map.fullscreen.VideoEnabledWebView;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;

import app.messenger.AccountCredentials;
import app.messenger.ConnectionAwareActivity;
import app.messenger.DownloadCallback;
import app.messenger.HttpDownloader;
import app.messenger.HttpHeaders;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;
import app.messenger.TokenRequest;
import app.messenger.WebCookies;

public class FireMapActivity extends ConnectionAwareActivity {
    /**
     * Intent extra holding the room key; start puts it there, and loadMap, the options menu and
     * the reload dialog all read it back from the intent.
     */
    private static final String EXTRA_ROOM_KEY = "BUNDLE_ROOM_KEY";

    private static final String TAG = "FireMapActivity";
    /**
     * Prefixed to the bare server host to form map URLs, and to let Uri parse the host in
     * isServerUrl.
     */
    private static final String PROTOCOL = "https://";

    /**
     * Random per activity instance and used only as the Volley request tag, so onDestroy can
     * cancel exactly the token requests this screen queued.
     */
    private String roomUuid;

    /**
     * Full-screen overlay shown by showLoading while a token request or export runs; it swallows
     * touches (see onCreate).
     */
    private ViewGroup loadingContainer;

    /**
     * Orientation requested when the activity was created, restored when leaving fullscreen video.
     */
    private int savedOrientation;

    /**
     * Built during construction, so its messages are handled on the thread that creates the
     * activity; it holds the activity only weakly.
     */
    private LoadingHandler loadingHandler = new LoadingHandler(this);

    // WebView
    private ViewGroup webViewContainer;
    private VideoEnabledWebView webView;
    private FullscreenChromeClient chromeClient;

    /**
     * Smaller page spinner toggled by LoadingHandler from WebView page events, separate from
     * loadingContainer.
     */
    private View webViewLoading;

    /**
     * True between showLoading and hideLoading; loadMap returns early while it is set, so a second
     * credential fetch cannot start on top of the first.
     */
    private boolean loading;

    /**
     * Kept so onDestroy can cancel the running download; replaced on each startExport.
     */
    private MapExportTask exportTask;

    private void showLoading() {
        loading = true;
        loadingContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Must run after webView is assigned, since the chrome client is built around it. Connects the
     * fullscreen video client, the JavaScript bridge and a page client that drives the spinner and
     * reacts to a rejected login.
     */
    private void setupWebView() {
        View nonVideoLayout = findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);
        getLayoutInflater().inflate(R.layout.widget_loading_video, null);

        chromeClient = new FullscreenChromeClient(nonVideoLayout, videoLayout, null, webView) {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // progress is not shown
            }
        };
        chromeClient.setFullscreenListener(new FullscreenChromeClient.FullscreenListener() {
            @Override
            public void onToggleFullscreen(boolean fullscreen) {
                // Called by the chrome client when a page video enters or leaves fullscreen.
                setFullscreen(fullscreen);
            }
        });
        webView.setWebChromeClient(chromeClient);

        // Page scripts reach JsBridge under the name JSInterface; only its @JavascriptInterface
        // methods are callable from the page.
        webView.addJavascriptInterface(new JsBridge(this), "JSInterface");

        // Navigation Bridge
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Drops the delayed STOP queued in onPageStarted and then hides the spinner at
                // once, so no stale message is left pending.
                loadingHandler.removeMessages(LoadingHandler.MSG_LOADING_CMD_STOP);
                loadingHandler.sendEmptyMessage(LoadingHandler.MSG_LOADING_CMD_STOP);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingHandler.sendEmptyMessage(LoadingHandler.MSG_LOADING_CMD_START);
                // Hides the spinner after five seconds even if onPageFinished never arrives.
                loadingHandler.sendEmptyMessageDelayed(LoadingHandler.MSG_LOADING_CMD_STOP, 5000);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // An HTTP error also ends the page load, so the spinner is stopped the same way as
                // in onPageFinished.
                loadingHandler.removeMessages(LoadingHandler.MSG_LOADING_CMD_STOP);
                loadingHandler.sendEmptyMessage(LoadingHandler.MSG_LOADING_CMD_STOP);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The authentication was rejected,
                    // ask the user if they would like to load the map again
                    if (errorResponse.getStatusCode() == 401) {
                        // Asks MessengerCenterService to start its web auto-login, then prompts on
                        // the UI thread: yes reloads the map with the intent's room key, no closes
                        // the screen.
                        MessengerCenterService.startWebAutoLogin(FireMapActivity.this);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog alertDialog = createErrorDialog(FireMapActivity.this,
                                        getString(R.string.alert_confirm_title),
                                        getString(R.string.map_error_cannot_get_new_token),
                                        getString(android.R.string.no),
                                        getString(android.R.string.yes),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (which == DialogInterface.BUTTON_NEGATIVE) {
                                                    finish();
                                                } else {
                                                    loadMap(getIntent().getStringExtra(EXTRA_ROOM_KEY), SessionUtil.isRoomAdmin(FireMapActivity.this));
                                                }
                                            }
                                        });
                                alertDialog.show();
                            }
                        });
                    }
                }
            }

        });
    }

    /**
     * Each flag is flipped with XOR rather than set or cleared, so the decor view only ends in the
     * intended state when calls alternate between entering and leaving fullscreen; for example,
     * hide-navigation set on entering is cleared again on leaving. The action bar and orientation
     * follow the argument directly: sensor landscape while fullscreen, savedOrientation
     * afterwards.
     */
    private void setFullscreen(boolean fullscreen) {
        int visibility = getWindow().getDecorView().getSystemUiVisibility();

        if (Build.VERSION.SDK_INT >= 14) {
            visibility ^= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        if (Build.VERSION.SDK_INT >= 16) {
            visibility ^= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            visibility ^= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }

        getWindow().getDecorView().setSystemUiVisibility(visibility);

        // A missing action bar would throw here; the exception is only printed, so the orientation
        // change below still runs.
        try {
            if (fullscreen) {
                getSupportActionBar().hide();
            } else {
                getSupportActionBar().show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (fullscreen) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(savedOrientation);
        }
    }

    /**
     * Package-private so TokenFailureCallback can clear the overlay; it changes view visibility,
     * so it must run on the UI thread.
     */
    final void hideLoading() {
        loading = false;
        loadingContainer.setVisibility(View.GONE);
    }

    private boolean isServerUrl(String url) {
        ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        if (serverAddress == null || url == null) return false;
        Uri target = Uri.parse(url);
        String scheme = target.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        String serverHost = Uri.parse(PROTOCOL + serverAddress.getHost()).getHost();
        return serverHost != null && serverHost.equalsIgnoreCase(target.getHost());
    }

    /**
     * Only URLs that pass isServerUrl reach the download, so the session cookies are never sent to
     * another host. The download writes to export.csv in default storage while the overlay is
     * shown.
     */
    private void startExport(String url) {
        if (!isServerUrl(url)) {
            Toast.makeText(this, R.string.whisper_download_file_error, Toast.LENGTH_SHORT).show();
            return;
        }
        showLoading();
        final String hMailKey = SessionUtil.getHMailKey(FireMapActivity.this);
        final String mirariaSession = SessionUtil.getMirariaSession(FireMapActivity.this);
        exportTask = new MapExportTask(this, url, new File(FileStorage.resolveDefaultFile("export.csv")), hMailKey, mirariaSession);
        exportTask.start();
    }

    @Override
    public void onBackPressed() {
        // While a video is fullscreen the back press is ignored here; otherwise it walks back
        // through WebView history before leaving the screen.
        if (!chromeClient.isVideoFullscreen()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roomUuid = UUID.randomUUID().toString();
        // Read before any fullscreen change, so setFullscreen can restore it.
        savedOrientation = getRequestedOrientation();
        setContentView(R.layout.activity_fire_map);
        setTitle(getString(R.string.map_title));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setBackgroundResource(R.color.fire_room_bg_color);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        webViewContainer = (ViewGroup) findViewById(R.id.vg_web_view);
        webViewLoading = findViewById(R.id.web_view_loading);
        loadingContainer = (ViewGroup) findViewById(R.id.vg_loading);
        // Consumes every touch, so the views under the overlay cannot be used while it is shown.
        loadingContainer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // WebView Setting
        webView = (VideoEnabledWebView) findViewById(R.id.speedWebView);
        // webView must be assigned first, because setupWebView builds the chrome client around it.
        setupWebView();

        // Room admin status comes from the session and is sent as the admin flag in the URL.
        loadMap(getIntent().getStringExtra(EXTRA_ROOM_KEY), SessionUtil.isRoomAdmin(this));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_fire_map, menu);
        // The menu carries the SOP and explore entries handled in onOptionsItemSelected.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The view is detached and pointed at a blank page before its clients are cleared and it
        // is destroyed, so no page callbacks reach the finished activity.
        if (webView != null) {
            webViewContainer.removeView(webView);
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }

        // Cancels any token request queued by loadMap, since all of them carry roomUuid as their
        // tag.
        RequestManager.getInstance(this).getRequestQueue().cancelAll(roomUuid);

        if (exportTask != null) {
            // Stops the export download and interrupts its thread; the task's callbacks also skip
            // UI work once the activity has been collected.
            exportTask.cancel();
            exportTask = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.menu_fire_map_sop) {
            // The SOP entry opens the SOP screen for the same room and consumes the event.
            SOPCategory119Activity.startWithRoomKey(this, getIntent().getStringExtra(EXTRA_ROOM_KEY));
            return true;
        } else if (id == R.id.menu_fire_map_explore) {
            // The explore entry opens the explore screen and then falls through to the default
            // handling below.
            FireMapExploreActivity.start(this, getIntent().getStringExtra(EXTRA_ROOM_KEY));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Locale.ENGLISH keeps the %d digits ASCII. For example, admin true ends the query with
     * admin=1 and false with admin=0; the room key and device id are inserted as given.
     */
    private String buildMapUrl(String host, String roomKey, String deviceId, boolean admin) {
        return String.format(Locale.ENGLISH,
                "%s%s/ngw/fireman/view/map?room_key=%s&login_key=%s&admin=%d",
                PROTOCOL, host, roomKey, deviceId, admin ? 1 : 0);
    }

    /**
     * Package-private so the retry dialogs can call it again. On Lollipop and later the URL is
     * loaded directly, and a rejected session is handled by the 401 check in setupWebView. On
     * older platforms it shows the overlay, then either fetches credentials when the session is
     * not logged in or uses the stored session values.
     */
    void loadMap(String roomKey, boolean roomAdmin) {
        final ServerAddress serverAddress = SessionUtil.getServerInfo(this);
        // 방안에 들어왔을 경우에는 서버 정보가 있어야 함
        if (serverAddress == null) {
            Toast.makeText(this, R.string.map_error_get_token, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // 맵이 이미 로딩 중일 경우 1번만 로딩되도록 한다.
        if (loading) return;
        final String deviceId = SessionUtil.getUniqueDeviceId(this);
        // Before Lollipop the session cookies are set before the map is loaded
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = buildMapUrl(serverAddress.getHost(), roomKey, deviceId, roomAdmin);
            Logger2.logDebug(TAG, url);
            webView.loadUrl(url);
        } else {
            showLoading();
            final String mirariaSession = SessionUtil.getMirariaSession(FireMapActivity.this);
            final String hMailKey = SessionUtil.getHMailKey(FireMapActivity.this);
            if (!SessionUtil.isLoggedIn(this)) {
                // On success the password and account name are saved to the session and passed on
                // in the hMailKey and mirariaSession slots; a failure goes to
                // TokenFailureCallback, which offers a retry.
                final Request<AccountCredentials> request = new TokenRequest(serverAddress.getHost(), deviceId,
                        new Response.Listener<AccountCredentials>() {
                            @Override
                            public void onResponse(AccountCredentials response) {
                                SessionUtil.saveCredentials(FireMapActivity.this, response.getPassword(), response.getAccountName());
                                loadMapWithToken(serverAddress.getHost(), roomKey, deviceId, response.getPassword(), response.getAccountName(), roomAdmin);
                            }
                        },
                        new TokenFailureCallback(this, roomKey, roomAdmin));
                // Tagged so that onDestroy cancels it if the screen closes first.
                request.setTag(roomUuid);
                RequestManager.getInstance(this).add(request);
            } else {
                loadMapWithToken(serverAddress.getHost(), roomKey, deviceId, hMailKey, mirariaSession, roomAdmin);
            }
        }
    }

    /**
     * Clears the overlay, sets the session cookies for the host, then loads the map URL; the
     * cookies are set before loadUrl so the first page request carries them.
     */
    private void loadMapWithToken(String host, String roomKey, String deviceId, String hMailKey, String mirariaSession, boolean roomAdmin) {
        hideLoading();
        WebCookies.setCookies(this, "https://", mirariaSession, hMailKey, host);
        String url = buildMapUrl(host, roomKey, deviceId, roomAdmin);
        Logger2.logDebug(TAG, url);
        webView.loadUrl(url);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the dialog
     * cannot be cancelled, so the user must choose finish or retry.
     */
    AlertDialog createErrorDialog(Context context, String title, String message, String noLabel, String yesLabel, DialogInterface.OnClickListener dialogListener) {
        android.app.AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setNegativeButton(noLabel, dialogListener);
        alertDialog.setPositiveButton(yesLabel, dialogListener);
        alertDialog.setCancelable(false);
        AlertDialog alert = alertDialog.create();
        return alert;
    }

    @Override
    protected void onConnected() {
        // nothing
    }

    @Override
    protected void onDisconnected() {
        // nothing
    }

    /**
     * Background thread that downloads one export file with the session cookies. It holds the
     * activity weakly, so a long download does not keep a closed screen alive, and its UI updates
     * are posted to the main thread.
     */
    private static class MapExportTask extends Thread {

        WeakReference<FireMapActivity> activityRef;
        File outputFile;
        HttpDownloader downloader;
        String fileUrl;
        String hMailKey;
        String mirariaSession;
        long contentLength;

        /**
         * Called from onDestroy: stops the downloader and interrupts the thread.
         */
        void cancel() {
            downloader.cancel();
            interrupt();
        }

        @Override
        public void run() {
            // UI work in the callbacks below is posted with runOnUiThread rather than done
            // directly on the calling thread.
            downloader.download(fileUrl,
                    "GET",
                    HttpHeaders.cookieHeaders(mirariaSession, hMailKey),
                    null,
                    outputFile,
                    new DownloadCallback() {
                        @Override
                        public void onStart(final String url, File file, final long length) {
                            // An unknown or zero length, for example -1, is clamped to 1, so the
                            // stored length is never zero or negative.
                            contentLength = length;
                            if (contentLength <= 0) contentLength = 1;
                        }

                        @Override
                        public void onProgress(final String url, final File file, long length) {
                        }

                        @Override
                        public void onCompleted(String url, String fileName,  File destination) {
                            // If the activity has already been collected, the result is dropped
                            // without any message.
                            final FireMapActivity activity = activityRef.get();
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
                        public void onError(int statusCode, String url, File file, Throwable error) {
                            final FireMapActivity activity = activityRef.get();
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

        /**
         * Only startExport creates a task, and each task gets its own HttpDownloader.
         */
        private MapExportTask(FireMapActivity activity, String url, File outputFile, String hMailKey, String mirariaSession) {
            this.activityRef = new WeakReference<FireMapActivity>(activity);
            this.downloader = new HttpDownloader(activity);
            this.fileUrl = url;
            this.outputFile = outputFile;
            this.hMailKey = hMailKey;
            this.mirariaSession = mirariaSession;
        }
    }

    /**
     * Entry point for other screens; the room key travels as an intent extra that is read back on
     * each load.
     */
    public static void start(Context context, String roomKey) {
        Bundle bundle = new Bundle();
        bundle.putString(FireMapActivity.EXTRA_ROOM_KEY, roomKey);
        startWithBundle(context, bundle);
    }

    private static void startWithBundle(Context context, Bundle args) {
        Intent intent = new Intent(context, FireMapActivity.class);
        // A null bundle starts the screen without extras, which leaves the room key null.
        if (args != null) intent.putExtras(args);
        context.startActivity(intent);
    }

    /**
     * Turns page-load events into spinner visibility on the handler's thread; messages are ignored
     * once the activity has been collected.
     */
    private static class LoadingHandler extends Handler {
        static final int MSG_LOADING_CMD_START = 1;
        static final int MSG_LOADING_CMD_STOP = 2;

        WeakReference<FireMapActivity> activityRef;

        public LoadingHandler(FireMapActivity activity) {
            this.activityRef = new WeakReference<FireMapActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final FireMapActivity activity = activityRef.get();
            if (activity == null) return;
            if (msg.what == MSG_LOADING_CMD_START) {
                activity.webViewLoading.setVisibility(View.VISIBLE);
            } else if (msg.what == MSG_LOADING_CMD_STOP) {
                activity.webViewLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Object exposed to page scripts. WebView calls its methods on a background thread, so the
     * export is handed to the UI thread.
     */
    private static class JsBridge {
        private WeakReference<FireMapActivity> activityRef;

        public JsBridge(FireMapActivity activity) {
            activityRef = new WeakReference<FireMapActivity>(activity);
        }

        @JavascriptInterface
        public void onExportButtonClick(final String url) {
            final FireMapActivity activity = activityRef.get();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // startExport checks the URL against the server host before any download
                        // starts.
                        activity.startExport(url);
                    }
                });
            }
        }
    }

}
