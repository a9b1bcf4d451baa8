/*
 * Shows a whisper memo's HTML body in a zoomable web view, with its attachments in a grid below
 * it. onCreate reads the memo and attachment list from the intent extras that start puts in, loads
 * the HTML and wires up the adapter, whose click and download callbacks come back to this
 * activity. Tapping a photo or video opens the media preview with only the media attachments. A
 * download request registers an HttpDownloader in the WhisperFileCache under that file and runs it
 * on a background thread. The DownloadTask callbacks then report progress and, at the end, either
 * drop the cache entry or delete the partial file. onDestroy clears and nulls the cache, after
 * which those callbacks skip their reporting.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.service.WhisperFileCache;
import com.miraria.globalmessenger.ui.component.LoadingWidget;
import com.miraria.globalmessenger.ui.component.SpeedUpWebView;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.lib.pjsipclient.util.DeviceUtils;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;
import com.garteno.lib.widget.popupmenuchat.GridSpacingItemDecoration;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import app.messenger.ConnectionAwareActivity;
import app.messenger.DownloadCallback;
import app.messenger.HttpDownloader;
import app.messenger.HttpHeaders;
import app.messenger.ServerAddress;
import app.messenger.WhisperFileAdapter;

/**
 * Serves as both the item-click and the download listener of its attachment adapter, so grid taps
 * and download requests come back here.
 */
public class WhisperHtmlTextActivity extends ConnectionAwareActivity implements WhisperFileAdapter.ItemClickListener, WhisperFileAdapter.DownloadListener2 {
    private WhisperDetailItem memoItem;
    protected LoadingWidget loadingIndicator;
    private SpeedUpWebView webView;
    private ArrayList<WhisperDetailItem.FileEntity> attachments;
    private WhisperFileAdapter attachmentAdapter;
    /**
     * Set as a side effect of getPhotoAttachments and read right after it in onItemClick, so the
     * two calls must stay in that order.
     */
    private int photoIndex;
    /**
     * Holds only the most recently started download thread; each new request replaces it.
     */
    private Thread downloadThread;
    /**
     * Package-private so DownloadTask can read it from its worker thread; it is null after
     * onDestroy, and every callback checks for that.
     */
    WhisperFileCache downloader;

    private void initWebView() {
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        // An empty WebViewClient keeps link navigation inside this WebView instead of handing it
        // to another app.
        webView.setWebViewClient(new WebViewClient() {});
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Acts only while the file still has a cache entry: it closes that entry's downloader, then
     * deletes the file it was writing to.
     */
    public void deleteCachedFile(WhisperDetailItem.FileEntity fileEntity) {
        if (downloader != null) {
            if (downloader.contains(fileEntity)) {
                downloader.close(fileEntity);
                String storageDir = String.valueOf(FileStorage.getGroupwareDir(this));
                // Rebuilds the downloaded file's name as file number, underscore, then file name;
                // file number 12 and name a.pdf give "<groupware dir>/12_a.pdf".
                String pathCache = String.format(Locale.ENGLISH, "%s/%s", storageDir, fileEntity.getFile_no() + "_" + fileEntity.getFilename());
                File tmpFile = new File(pathCache);
                // A file name containing ".." could resolve outside the storage directory; in that
                // case nothing is deleted.
                if (isInsideDir(new File(storageDir), tmpFile) && tmpFile.exists()) {
                    tmpFile.delete();
                }
            }

        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. A separator is
     * appended so that a directory "/x/g" does not match "/x/gx/f". An IOException counts as
     * outside, so the caller deletes nothing.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_html_webview);
        // Created before the adapter is set up, so a download request from the grid always finds a
        // cache.
        downloader = new WhisperFileCache(this);
        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(WhisperHtmlTextActivity.this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener((view) -> { onBackPressed(); });
        loadingIndicator = new LoadingWidget();
        ViewGroup contentView = findViewById(R.id.vg_container);
        loadingIndicator.bindViews(contentView, R.id.loading_bar);
        ImageView imageView = findViewById(R.id.imv_up_down);
        webView = findViewById(R.id.speed_web_view);
        ViewGroup vgAtt = findViewById(R.id.vg_att);
        RecyclerView recycleView = findViewById(R.id.recycle_view_attachment);
        initWebView();
        Intent intent = getIntent();
        // The extra keys here must match the ones written in start.
        attachments = intent.getParcelableArrayListExtra("b_ext_file_attachment_list");


        memoItem = intent.getParcelableExtra("b_ext_msg");
        int width = FileTypeUtil.getScreenWidth(WhisperHtmlTextActivity.this);
        // Each grid cell gets an equal share of the screen width: a 1080 px phone with 4 columns
        // passes 270 to the adapter, and a tablet uses 6 columns.
        final int numCol = DeviceUtils.isTabletScreen(WhisperHtmlTextActivity.this) ? 6 : 4;
        width = width / numCol;
        if (memoItem != null) {
            setTitle(memoItem.getName());
            // The loading widget is hidden once there is a memo to show; without one it shows its
            // default message instead.
            loadingIndicator.hide();
            webView.loadData(memoItem.getMemoWillShowHtml(), "text/html", "utf-8");

            // The attachment panel is shown only when there is at least one attachment; otherwise
            // it is removed from the layout.
            if (attachments.size() > 0) {
                attachmentAdapter = new WhisperFileAdapter(this, com.bumptech.glide.Glide.with(this), memoItem, width);
                attachmentAdapter.setItemClickListener(this);
                attachmentAdapter.setDownloadListener(this);
                recycleView.setAdapter(attachmentAdapter);
                vgAtt.setVisibility(View.VISIBLE);
                recycleView.setLayoutManager(new GridLayoutManager(this, numCol));
                recycleView.addItemDecoration(new GridSpacingItemDecoration(numCol, ChatUtils.dpToPx(this, 2), true));
                attachmentAdapter.setFileEntities(attachments);
            }else {
                vgAtt.setVisibility(View.GONE);
            }
        } else {
            loadingIndicator.showDefaultMessage();
        }

        // The arrow toggles the attachment grid, pointing down while the grid is visible and right
        // while it is hidden.
        imageView.setOnClickListener(v -> {
            if (recycleView.getVisibility() != View.VISIBLE) {
                recycleView.setVisibility(View.VISIBLE);
                imageView.setImageResource(R.drawable.ic_whisper_arrow_down);
            } else {
                recycleView.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.ic_whisper_arrow_right);
            }
        });

    }


    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (downloader != null) {
            downloader.clear();
            downloader = null;
        }
        if (downloadThread != null) {
            downloadThread.interrupt();
            downloadThread = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinds every row when the screen returns, for example from the media preview, so the
        // rows reflect the current file states.
        if (attachmentAdapter != null)
            attachmentAdapter.notifyDataSetChanged();
    }

    // Collects photo and video attachments and records the index of the one at pos in that list
    public ArrayList<WhisperDetailItem.FileEntity> getPhotoAttachments(int pos) {
        ArrayList<WhisperDetailItem.FileEntity> list = new ArrayList<>();
        // Example: attachments [photo, pdf, video] with pos 2 give the list [photo, video] and
        // photoIndex 1. The index is taken after the item at pos has been considered, so for a
        // media item it points at that item.
        for (int i = 0; i < attachments.size(); ++i) {
            WhisperDetailItem.FileEntity entity = attachments.get(i);
            if (entity.getIs_photo() || FileTypeUtil.getFileCategory(entity.getFilename()).equals("VIDEO"))
                list.add(entity);
            if (i == pos)
                photoIndex = list.size() - 1;
        }
        return list;
    }

    /**
     * Packs the memo and its attachments under the extra keys that onCreate reads back.
     */
    public static void start(Context context, WhisperDetailItem item, ArrayList<WhisperDetailItem.FileEntity> attachments) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("b_ext_msg", item);
        bundle.putParcelableArrayList("b_ext_file_attachment_list", attachments);
        startWithBundle(context, bundle);
    }

    private static void startWithBundle(Context context, Bundle bundle) {
        Intent intent = new Intent(context, WhisperHtmlTextActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    @Override
    public void onItemClick(WhisperDetailItem.FileEntity fileEntity, int position) {
        // Uses the same media test as getPhotoAttachments, so the clicked item is sure to be in
        // the list and photoIndex points at it.
        if (fileEntity.getIs_photo() || FileTypeUtil.getFileCategory(fileEntity.getFilename()).equals("VIDEO")) {
            ArrayList<WhisperDetailItem.FileEntity> list = getPhotoAttachments(position);
            WhisperPreviewMediaActivity.start(WhisperHtmlTextActivity.this, list, photoIndex);
        }
    }

    @Override
    public void onDownloadRequested(WhisperDetailItem.FileEntity fileEntity, WhisperDetailActivity.DownloadProgressCallback downloadProgressCallback) {

        // A file that already has a cache entry is not downloaded again until its entry is removed
        // on completion.
        if (!downloader.contains(fileEntity)) {
            ServerAddress address = SessionUtil.getServerInfo(this);
            // Without server info the request is dropped silently, with no callback to the
            // adapter.
            if (address == null) {
                return;
            }
            String destPath = fileEntity.getDownloadDestinationPath(this);
            String hMailKey = SessionUtil.getHMailKey(this);
            String session = SessionUtil.getMirariaSession(this);
            // Builds an HTTPS address from the server host, with the file number and cn as path
            // segments and the bigdata flag fixed to true.
            String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/download/id/%s/cn/%s/?bigdata_enabled=%s",
                    "https://",
                    address.getHost(),
                    fileEntity.getFile_no(),
                    fileEntity.getFile_cn(),
                    "true");
            HttpDownloader httpDownloader = new HttpDownloader(this);
            // The entry must be stored before the thread starts, because run looks the downloader
            // up in the cache and returns without downloading if it is absent.
            downloader.put(fileEntity, httpDownloader);
            startDownloadThread(fileEntity, url, hMailKey, session, destPath, downloadProgressCallback);

        }

    }

    private void startDownloadThread(WhisperDetailItem.FileEntity fileEntity,
                                     String url,
                                     String hMailKey,
                                     String session,
                                     String destPath,
                                     WhisperDetailActivity.DownloadProgressCallback progressCallback) {
        // The task carries the session values read on the UI thread, so the worker does not read
        // them itself.
        downloadThread = new Thread(new DownloadTask(this, fileEntity, url, session, hMailKey, destPath, progressCallback));
        downloadThread.start();
    }

    /**
     * Static so it holds no implicit outer reference; it reaches the activity only through the
     * explicit field, for the cache and for file deletion.
     */
    private static class DownloadTask implements Runnable {
        final WhisperDetailItem.FileEntity entity;
        final String url;
        final String session;
        final String hMailKey;
        final String destPath;
        final WhisperDetailActivity.DownloadProgressCallback progressCallback;
        final WhisperHtmlTextActivity activity;

        DownloadTask(WhisperHtmlTextActivity activity, WhisperDetailItem.FileEntity entity, String url, String session, String hMailKey, String destPath, WhisperDetailActivity.DownloadProgressCallback progressCallback) {
            this.activity = activity;
            this.entity = entity;
            this.url = url;
            this.session = session;
            this.hMailKey = hMailKey;
            this.destPath = destPath;
            this.progressCallback = progressCallback;
        }

        @Override
        public void run() {
            // Reads the cache at run time, because onDestroy may already have nulled it or its
            // entry may be gone; in either case nothing is downloaded.
            WhisperFileCache cache = activity.downloader;
            HttpDownloader httpDownloader = cache != null ? cache.get(entity) : null;
            if (httpDownloader == null)
                return;
            // A GET request with the session and hMailKey sent as cookie headers and no body,
            // writing the response to destPath.
            httpDownloader.download(url,
                    "GET",
                    HttpHeaders.cookieHeaders(session, hMailKey),
                    null,
                    new File(destPath),
                    new DownloadListener2());
        }

        class DownloadListener2 implements DownloadCallback {

            @Override
            public void onStart(String url, File destFile, long startAt) {
                // The cache's key for the entity identifies which adapter row to update; 0 is
                // always passed as the first argument.
                WhisperFileCache cache = activity.downloader;
                if (progressCallback != null && cache != null)
                    progressCallback.onStarted(0, cache.keyOf(entity));

            }

            /**
             * Example: 512 bytes received of a declared size "2048" gives 25.0, passed on as 25.
             * The size string is parsed on every call.
             */
            @Override
            public void onProgress(String url, File destFile, long downloaded) {
                // Percentage of the entity's declared size received so far
                float percent = (((float) downloaded) * 1.0f / Long.parseLong(entity.getSize())) * 1.0f * 100f;
                WhisperFileCache cache = activity.downloader;
                if (progressCallback != null && cache != null)
                    progressCallback.onProgress(0, cache.keyOf(entity), (int) percent);

            }

            @Override
            public void onCompleted(String url, String contentType, File destFile) {
                // Reports completion first, then closes and removes the entry, which allows the
                // same file to be requested again.
                WhisperFileCache cache = activity.downloader;
                if (progressCallback != null && cache != null)
                    progressCallback.onComplete(0, cache.keyOf(entity), destFile);
                if (cache != null)
                    cache.close(entity);
                if (cache != null)
                    cache.remove(entity);
            }

            @Override
            public void onError(int statusCode, String url, File file, Throwable error) {
                // Reports the failure, then deleteCachedFile closes the entry's downloader and
                // deletes the partly written file.
                WhisperFileCache cache = activity.downloader;
                if (progressCallback != null && cache != null)
                    progressCallback.onError(0, cache.keyOf(entity));
                activity.deleteCachedFile(entity);
            }
        }
    }
}
