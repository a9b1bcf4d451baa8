/*
 * Shows a swipeable pager of whisper attachments passed in by intent, with a toolbar that can save
 * to device storage, open in another app, or share to a cloud disk app. The adapter calls
 * request() for items it needs to download. request() builds the download URL, registers an
 * HttpDownloader in fileCache and runs a DownloadRunnable on a new thread, whose callback reports
 * back through downloadListener to the adapter's view holders. currentPosition, kept in step by
 * the page listener, picks the item that every toolbar action works on. Photos with no local copy
 * are fetched through Glide with session cookie headers and written out as JPEG.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.load.DataSource;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.model.whisper_bootstrap.WhisperDetailItem;
import com.miraria.globalmessenger.service.WhisperFileCache;
import com.miraria.globalmessenger.ui.component.ExtendedViewPager;
import com.miraria.globalmessenger.ui.screen.messenger.previewphoto.PhotoPagerAdapter;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import app.messenger.FileCache;
import app.messenger.HttpDownloader;
import app.messenger.HttpHeaders;
import app.messenger.ServerAddress;
import app.messenger.WhisperPreviewAdapter;
import app.messenger.WhisperPreviewAdapter.DownloadListener2;

public class WhisperPreviewMediaActivity extends AppCompatActivity implements WhisperPreviewAdapter.ItemClickListener, WhisperPreviewAdapter.ItemLoadListener {
    private WhisperPreviewAdapter adapter;
    private ExtendedViewPager viewPager;
    private Toolbar toolbar, bottomToolbar;
    private AlertDialog dialog;
    private ViewGroup infoImageView;
    private ViewGroup shareCloudDiskView;
    private ViewGroup shareSdCardView;
    private ViewGroup shareAnyView;

    /**
     * actionBarVisible is flipped by item taps and fullScreen by the menu; the two are tracked
     * separately.
     */
    private boolean actionBarVisible, fullScreen;
    private ArrayList<WhisperDetailItem.FileEntity> attachments = new ArrayList<>();
    /**
     * Index into the adapter's items that the toolbar handlers act on; it is updated in
     * onPageSelected.
     */
    private int currentPosition;
    /**
     * Package-private so DownloadRunnable and DownloadCallback can reach it; it maps each
     * FileEntity to its in-flight downloader and stays null until onCreate runs.
     */
    WhisperFileCache fileCache;
    /**
     * The bottom toolbar follows the action bar; if there is no support action bar, neither one
     * changes.
     */
    public void setActionBarVisible(boolean visible) {
        if (visible) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
                bottomToolbar.setVisibility(View.VISIBLE);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
                bottomToolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whisper_preview_list_photos);
        HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));

        // Created before the adapter is wired up, so request() always has a cache to check for
        // duplicates.
        fileCache = new WhisperFileCache(this);

        TextView tvPreview = findViewById(R.id.tv_preview);

        toolbar = findViewById(R.id.toolBar);

        setSupportActionBar(toolbar);
        // Safe to dereference here because setSupportActionBar has just installed the toolbar as
        // the action bar.
        getSupportActionBar().setHomeButtonEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(WhisperPreviewMediaActivity.this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bottomToolbar = findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);

        shareAnyView = bottomToolbar.findViewById(R.id.share_any);
        shareCloudDiskView = bottomToolbar.findViewById(R.id.share_cloudisk);
        shareSdCardView = bottomToolbar.findViewById(R.id.share_sd_card);
        infoImageView = bottomToolbar.findViewById(R.id.info_image);

        viewPager = findViewById(R.id.view_pager);
        boolean isSupported = SessionUtil.isCloudDiskSupported(this);
        shareCloudDiskView.setVisibility(isSupported ? View.VISIBLE : View.GONE);
        adapter = new WhisperPreviewAdapter(this, GlideHelper.getGlideRequests(this), viewPager, FileTypeUtil.getDoubleMinDisplaySize(this));
        viewPager.setAdapter(adapter);
        // Registering this activity makes the adapter route item download requests to request().
        adapter.setLoadRequester(this);
        // start() must supply this list: if the extra is missing, attachments is null and the
        // title formatting below throws.
        attachments = getIntent().getParcelableArrayListExtra("BUNDLE_EXTRA_ATTACHMENTS");
        currentPosition = getIntent().getIntExtra("BUNDLE_EXTRA_POSITION", 0);
        getIntent().getBooleanExtra("BUNDLE_EXTRA_FROM_DETAIL", false);
        adapter.setItems(attachments);
        adapter.setItemClickListener(this);
        viewPager.setCurrentItem(currentPosition);
        // Title shows a 1-based position, for example position 2 of 10 items gives "3 / 10";
        // Locale.ENGLISH keeps the digits ASCII.
        setTitle(String.format(Locale.ENGLISH, "%d / %s", currentPosition + 1, attachments.size()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                //pause all videos when any page is selected
                adapter.stopAllVideos();
                setTitle(String.format(Locale.ENGLISH, "%d / %s", position + 1, attachments.size()));
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Save to device: photos are fetched again through Glide and written to storage with
        // saveImage, videos are copied from their local path by ExportVideoTask, and any other
        // file type is ignored.
        shareSdCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WhisperDetailItem.FileEntity item = adapter.getItems().get(currentPosition);
                if (item.getIs_photo()) {
                    final String mirariaSession = SessionUtil.getMirariaSession(WhisperPreviewMediaActivity.this);
                    final String hMailKey = SessionUtil.getHMailKey(WhisperPreviewMediaActivity.this);
                    // preload() fetches into Glide without a view target, so the listener below is
                    // the only place that receives the drawable.
                    GlideHelper.getGlideRequests(WhisperPreviewMediaActivity.this).load(
                            new GlideUrl(item.getLinkdownload(),
                                    HttpHeaders.cookieRequest(mirariaSession, hMailKey)))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean
                                        isFirstResource) {
                                    // Returning false leaves Glide's default failure handling in
                                    // place; the user gets no message.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource
                                        dataSource, boolean isFirstResource) {
                                    // An animated image is saved from its first frame; any
                                    // other non-bitmap drawable type is skipped.
                                    Bitmap bitmap;
                                    if (resource instanceof BitmapDrawable) {
                                        bitmap = ((BitmapDrawable) resource).getBitmap();
                                    } else if (resource instanceof GifDrawable) {
                                        bitmap = ((GifDrawable) resource).getFirstFrame();
                                    } else {
                                        return false;
                                    }
                                    saveImage(item, bitmap);
                                    return false;
                                }
                            })
                            .preload();
                } else {
                    // Only the VIDEO category is exported, copying from the entity's file path
                    // under its file name.
                    String type = FileTypeUtil.getFileCategory(item.getFilename());
                    if (type.equals("VIDEO")) {
                        new ExportVideoTask(WhisperPreviewMediaActivity.this).execute(item.getFilepath(), item.getFilename());
                    }
                }
            }
        });
        // One feature check controls both the open-with and save-to-device buttons.
        boolean isMofficeBuild = FeatureUtils.isFileDownloadAllowed(this);
        shareAnyView.setVisibility(isMofficeBuild ? View.VISIBLE : View.GONE);
        shareSdCardView.setVisibility(isMofficeBuild ? View.VISIBLE : View.GONE);
        final WhisperPreviewMediaActivity activity = this;
        boolean isCloudDisk = SessionUtil.isCloudDiskSupported(this);
        shareCloudDiskView.setVisibility(isCloudDisk ? View.VISIBLE : View.GONE);
        // Open with another app: a local copy found by FileCache is opened directly. A photo with
        // no local copy is first downloaded through Glide and written to FileCache's path, and a
        // non-photo with no local copy does nothing.
        shareAnyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WhisperDetailItem.FileEntity item = adapter.getItems().get(currentPosition);
                String filePathSaved = FileCache.findLocalFile(WhisperPreviewMediaActivity.this, item);
                if (TextUtils.isEmpty(filePathSaved)) {
                    if (!item.getIs_photo()) {
                        return;
                    }
                    final String mirariaSession = SessionUtil.getMirariaSession(WhisperPreviewMediaActivity.this);
                    final String hMailKey = SessionUtil.getHMailKey(WhisperPreviewMediaActivity.this);
                    GlideHelper.getGlideRequests(WhisperPreviewMediaActivity.this).load(new GlideUrl(item.getLinkdownload(),
                            HttpHeaders.cookieRequest(mirariaSession, hMailKey))).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                                       boolean isFirstResource) {
                            final Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                            // saveBitmapToFile swallows write errors, so the path is rebuilt and
                            // checked for existence before opening.
                            saveBitmapToFile(bitmap, FileCache.buildFilePath(WhisperPreviewMediaActivity.this, item));
                            File file = new File(FileCache.buildFilePath(WhisperPreviewMediaActivity.this, item));
                            if (file.exists()) {
                                AppUtil.openFile(activity, file, file.getName(), 101,
                                        WhisperPreviewMediaActivity.this.getString(R.string.application_not_found_error));
                            }
                            return false;
                        }
                    }).preload();
                } else {
                    File file = new File(filePathSaved);
                    if (!file.exists()) {
                        return;
                    }
                    AppUtil.openFile(activity, file, file.getName(), 101,
                            WhisperPreviewMediaActivity.this.getString(R.string.application_not_found_error));
                }
            }
        });
        // Share to the cloud disk app: the file is found or fetched the same way as for open-with,
        // then handed to a package picked by the build check. If that hand-off fails, a dialog
        // offers to open the app's market listing.
        shareCloudDiskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WhisperDetailItem.FileEntity item = adapter.getItems().get(currentPosition);
                String filePathSaved = FileCache.findLocalFile(WhisperPreviewMediaActivity.this, item);
                if (TextUtils.isEmpty(filePathSaved)) {
                    if (!item.getIs_photo()) {
                        return;
                    }
                    final String mirariaSession = SessionUtil.getMirariaSession(WhisperPreviewMediaActivity.this);
                    final String hMailKey = SessionUtil.getHMailKey(WhisperPreviewMediaActivity.this);
                    GlideHelper.getGlideRequests(WhisperPreviewMediaActivity.this).load(new GlideUrl(item.getLinkdownload(), HttpHeaders
                            .cookieRequest(mirariaSession, hMailKey)))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                            boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource
                                        dataSource, boolean isFirstResource) {
                                    final Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
                                    saveBitmapToFile(bitmap, FileCache.buildFilePath(WhisperPreviewMediaActivity.this, item));
                                    File file = new File(FileCache.buildFilePath(WhisperPreviewMediaActivity.this, item));
                                    if (file.exists()) {
                                        String cloudDiskPackageName = GlobalMessenger.isMofficeBuild(activity) ? "webdisk.moffice.com.vn.hp"
                                                : "webdisk.globalgroupware.com.vn.hp";
                                        // A false return means the share did not go through, which
                                        // triggers the install prompt.
                                        if (!AppUtil.shareFileToPackage(activity, cloudDiskPackageName, file, file.getName(), 102,
                                                WhisperPreviewMediaActivity.this.getString(R.string.application_not_found_error))) {
                                            String message = WhisperPreviewMediaActivity.this.getString(R.string
                                                    .application_clouddisk_not_found_error);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                            builder.setMessage(message);
                                            builder.setNegativeButton(android.R.string.cancel, null);
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    AppUtil.openMarket(activity, cloudDiskPackageName);
                                                }
                                            });

                                            // The dialog is kept in a field; each failure replaces
                                            // it with a new one.
                                            dialog = builder.create();
                                            dialog.show();
                                        }
                                    }
                                    return false;
                                }
                            }).preload();
                } else {
                    File file = new File(filePathSaved);
                    if (!file.exists()) {
                        return;
                    }
                    String cloudDiskPackageName = GlobalMessenger.isMofficeBuild(activity) ? "webdisk.moffice.com.vn.hp"
                            : "webdisk.globalgroupware.com.vn.hp";
                    if (!AppUtil.shareFileToPackage(activity, cloudDiskPackageName, file, file.getName(), 102,
                            WhisperPreviewMediaActivity.this.getString(R.string.application_not_found_error))) {
                        String message = WhisperPreviewMediaActivity.this.getString(R.string.application_clouddisk_not_found_error);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(message);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtil.openMarket(activity, cloudDiskPackageName);
                            }
                        });
                        dialog = builder.create();
                        dialog.show();
                    }
                }
            }
        });
        // The info button is always hidden. Chrome starts hidden, so the first tap on an item
        // shows the toolbars.
        infoImageView.setVisibility(View.GONE);
        actionBarVisible = false;
        fullScreen = false;
        setActionBarVisible(actionBarVisible);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_preview_video, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Entering full screen hides both toolbars and forces landscape; leaving forces portrait
        // rather than restoring the previous orientation.
        if (item.getItemId() == R.id.menu_preview_video_full_screen) {
            fullScreen = !fullScreen;
            if (fullScreen) {
                bottomToolbar.setVisibility(View.GONE);
                getSupportActionBar().hide();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                bottomToolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes a bitmap to a unique file in default storage on a background thread so the JPEG
     * encoding and disk I/O stay off the UI thread. After the write it posts to the UI thread to
     * register the file as media and show a toast. getUniqueFileName avoids overwriting an
     * existing file with the same attachment name.
     */
    private void saveImage(final WhisperDetailItem.FileEntity item, final Bitmap bitmap) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                final String newFilePath = FileUtils.getUniqueFileName(FileStorage.resolveDefaultFile(item.getFilename()));
                saveBitmapToFile(bitmap, newFilePath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FileStorage.saveMediaFile(WhisperPreviewMediaActivity.this, newFilePath);
                        FileTypeUtil.showCenteredToast(WhisperPreviewMediaActivity.this, getString(R.string.msg_save_image_board));
                    }
                });

            }
        });
        t.start();
    }

    /**
     * Always encodes as JPEG at quality 100, whatever the source format or file extension. Any
     * exception is printed and swallowed, so callers learn about failure only by checking whether
     * the file exists; the stream is closed in finally even after a failed compress.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String path) {
        File file = null;
        FileOutputStream out = null;

        try {
            file = new File(path);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Packs the attachment list and starting index into the extras that onCreate reads; the
     * from-detail flag is always false here.
     */
    public static void start(Context context, ArrayList<WhisperDetailItem.FileEntity> items, int position) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("BUNDLE_EXTRA_ATTACHMENTS", items);
        bundle.putInt("BUNDLE_EXTRA_POSITION", position);
        bundle.putBoolean("BUNDLE_EXTRA_FROM_DETAIL", false);
        launch(context, bundle);
    }

    /**
     * A null bundle still starts the activity, but without extras.
     */
    private static void launch(Context context, Bundle bundle) {
        Intent intent = new Intent(context, WhisperPreviewMediaActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Each tap on a page toggles both toolbars together.
     */
    @Override
    public void onItemClick(WhisperDetailItem.FileEntity item) {
        actionBarVisible = !actionBarVisible;
        setActionBarVisible(actionBarVisible);
    }

    /**
     * Copies a video file to default storage. It is static and holds only a WeakReference, so a
     * running copy does not keep a finished activity alive. args[0] is the source path and args[1]
     * is the target file name.
     */
    private static class ExportVideoTask extends AsyncTask<String, Void, String> {

        private WeakReference<Context> contextRef;

        ExportVideoTask(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected String doInBackground(String... args) {
            File sourceFile = new File(args[0]);
            // A unique name keeps an earlier export of the same file from being overwritten.
            String newFilePath = FileUtils.getUniqueFileName(FileStorage.resolveDefaultFile(args[1]));
            FileUtils.copyFile(sourceFile.getAbsolutePath(), newFilePath);
            return newFilePath;
        }

        @Override
        protected void onPostExecute(String newPath) {
            // The activity may have been destroyed during the copy; the media registration and
            // toast are then skipped, but the copied file remains.
            Context context = contextRef.get();
            if (context != null) {
                FileStorage.saveMediaFile(context, newPath);
                Toast.makeText(context, R.string.preview_copy_export_info, Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Starts a download only when the item has no downloader in fileCache yet, so repeated
     * requests for the same page start nothing new. Without server info, it returns without
     * notifying anyone. Progress and results go to this activity's downloadListener.
     */
    @Override
    public void request(final int index, WhisperDetailItem.FileEntity item, DownloadListener2 listener) {
        if (!fileCache.contains(item)) {
            ServerAddress addr = SessionUtil.getServerInfo(this);
            if (addr == null) {
                return;
            }
            String filePath = item.getDownloadDestinationPath(this);
            String hMailKey = SessionUtil.getHMailKey(this);
            String mirariaSession = SessionUtil.getMirariaSession(this);
            String url = String.format(Locale.ENGLISH, "%s%s/ngw/whisper/main/download/id/%s/cn/%s/?bigdata_enabled=%s",
                    "https://", addr.getHost(), item.getFile_no(), item.getFile_cn(), "true");
            // Registered before the thread starts, so DownloadRunnable's fileCache.get finds the
            // downloader and a second request sees contains() as true.
            fileCache.put(item, new HttpDownloader(this));
            startDownload(index, item, url, hMailKey, mirariaSession, filePath, downloadListener);
        }
    }

    /**
     * Closes the item's downloader and deletes the partial file named after its file number and
     * file name. For example, file_no 42 with clip.mp4 gives the download dir plus /42_clip.mp4.
     * Items not in the cache are ignored.
     */
    public void cancel(int index, WhisperDetailItem.FileEntity item) {
        if (fileCache != null && fileCache.contains(item)) {
            fileCache.close(item);
            String path = String.format(Locale.ENGLISH, "%s/%s", FileStorage.getDownloadDir(this), item.getFile_no() + "_" + item.getFilename());
            File file = new File(path);
            if (file.exists())
                file.delete();

        }
    }

    /**
     * Bridges download events to the adapter. Changes to view holders are posted with
     * runOnUiThread because these callbacks can arrive off the main thread.
     */
    private DownloadListener2 downloadListener = new DownloadListener2() {
        @Override
        public void onCancelled(int index, String key) {
            adapter.onDownloadCancelled(index);
        }

        @Override
        public void onFailed(final int index, String key) {
            // A null holder means the page is not currently bound, so the update is dropped.
            final PhotoPagerAdapter.RecyclerViewHolder holder = adapter.getViewHolder(index);
            if (holder == null) {
                return;
            }
            // Only video pages show download progress; on failure their progress bar is reset to
            // 0.
            if (holder instanceof WhisperPreviewAdapter.VideoViewHolder) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final WhisperPreviewAdapter.VideoViewHolder holder2 = (WhisperPreviewAdapter.VideoViewHolder) holder;
                        holder2.progressView.setProgress(0);
                    }
                });
            }
        }

        @Override
        public void onProgress(final int index, String key, final int percent) {
            Logger2.logDebug("POS", index + " - " + percent);
            final PhotoPagerAdapter.RecyclerViewHolder holder = adapter.getViewHolder(index);
            if (holder == null) {
                return;
            }
            if (holder instanceof WhisperPreviewAdapter.VideoViewHolder) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final WhisperPreviewAdapter.VideoViewHolder holder2 = (WhisperPreviewAdapter.VideoViewHolder) holder;
                        // The percent is stored on the item as well as shown in the view.
                        adapter.getItem(index).setProcess(percent);
                        holder2.progressView.setProgress(percent);
                    }
                });
            }
        }

        @Override
        public void onComplete(final int index, String key, File file) {
            adapter.onDownloadComplete(index, file);
        }
    };

    /**
     * Each download gets its own new thread; nothing here limits how many run at once.
     */
    private void startDownload(final int index, final WhisperDetailItem.FileEntity item, final String url, final String hMailKey, final
    String mirariaSession, final String filePath,
                               final DownloadListener2 listener) {
        Thread t = new Thread(new DownloadRunnable(this, item, url, hMailKey, mirariaSession, filePath, listener, index));
        t.start();
    }
}
