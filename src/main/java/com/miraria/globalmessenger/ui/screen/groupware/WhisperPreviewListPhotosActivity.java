/*
 * Full-screen pager for browsing a list of file attachments, opened through start2 with the list
 * and a start index in the intent extras. onCreate hands the list to a FileCache adapter on the
 * view pager and keeps currentPosition and the "n / total" title in step with page changes. Each
 * bottom-bar button reads the entity at currentPosition. When it has no local copy, Glide fetches
 * it with the session cookies, then it is written as a JPEG and opened, shared to the cloud-disk
 * app or saved to the gallery. Tapping a photo flips fullScreen, and setBarsVisible shows or hides
 * both bars.
 */
package com.miraria.globalmessenger.ui.screen.groupware;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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
import com.miraria.globalmessenger.ui.component.ExtendedViewPager;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.FeatureUtils;
import com.miraria.globalmessenger.util.FileTypeUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Locale;

import app.messenger.FileCache;
import app.messenger.HttpHeaders;

/**
 * Registers itself with the adapter as its PhotoTapListener, so taps on a page come back here
 * through onPhotoClick.
 */
public class WhisperPreviewListPhotosActivity extends AppCompatActivity implements FileCache.PhotoTapListener {
    /**
     * Flag passed straight to setBarsVisible, where true shows the bars; onCreate starts it false,
     * so the bars begin hidden and the first tap shows them.
     */
    private boolean fullScreen;
    private FileCache adapter;
    private ExtendedViewPager viewPager;
    private Toolbar toolbar, bottomToolbar;
    private ViewGroup shareButton, sdCardButton, cloudDiskButton, infoButton;
    /**
     * Index of the page on screen, set from the intent and then by onPageSelected; all three
     * button handlers use it to pick the entity from the adapter's list.
     */
    private int currentPosition;
    /**
     * Holds the last cloud-disk "app not found" dialog; each failed share replaces it with a new
     * one.
     */
    private AlertDialog dialog;
    /**
     * Replaced in onCreate by the intent's parcelable list, so it is null if the caller put no
     * "BUNDLE_EXTRA_ATTACHMENTS" extra.
     */
    private ArrayList<WhisperDetailItem.FileEntity> attachments = new ArrayList<>();

    /**
     * Each tap inverts the flag, so bar visibility alternates: hidden, shown, hidden and so on.
     */
    @Override
    public void onPhotoClick() {
        fullScreen = !fullScreen;
        setBarsVisible(fullScreen);
    }

    /**
     * The bottom toolbar changes only inside the action-bar null check, so it stays as it is
     * whenever there is no support action bar.
     */
    public void setBarsVisible(boolean value) {
        if (value) {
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

    /**
     * The order matters: the toolbar must be set as support action bar before getSupportActionBar
     * is used, and the adapter must be on the pager before the list and start item are set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whisper_preview_list_photos);
        HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));
        TextView textView = (TextView)findViewById(R.id.tv_preview);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemedDrawable(this,R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //set bottom toolbar
        bottomToolbar = (Toolbar) findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.VISIBLE);
        shareButton = (ViewGroup) bottomToolbar.findViewById(R.id.share_any);
        cloudDiskButton = (ViewGroup) bottomToolbar.findViewById(R.id.share_cloudisk);
        sdCardButton = (ViewGroup) bottomToolbar.findViewById(R.id.share_sd_card);
        infoButton = (ViewGroup) bottomToolbar.findViewById(R.id.info_image);

        viewPager = (ExtendedViewPager)findViewById(R.id.view_pager);
        // Cloud-disk visibility is set here and again further down with the same check, so both
        // give the same result.
        boolean showCloudDisk = SessionUtil.isCloudDiskSupported(this);
        cloudDiskButton.setVisibility(showCloudDisk ? View.VISIBLE : View.GONE);


        // The adapter gets the pager and twice the minimum display size from FileTypeUtil; its
        // entity list is set only after the extras are read.
        adapter = new FileCache(this, GlideHelper.getGlideRequests(this), viewPager, FileTypeUtil.getDoubleMinDisplaySize(this));
        viewPager.setAdapter(adapter);
        attachments = getIntent().getParcelableArrayListExtra("BUNDLE_EXTRA_ATTACHMENTS");
        currentPosition = getIntent().getIntExtra("BUNDLE_EXTRA_POSITION", 0);
        getIntent().getBooleanExtra("BUNDLE_EXTRA_FROM_DETAIL", false);
        adapter.setFileEntities(attachments);
        adapter.setOnPhotoClickListener(this);
        // The title counts from one. For position 2 in a list of 5, it reads "3 / 5", the size
        // being formatted through %s.
        viewPager.setCurrentItem(currentPosition);
        setTitle(String.format(Locale.ENGLISH, "%d / %s",currentPosition + 1, attachments.size()));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            // Keeps currentPosition equal to the visible page, which the button handlers use to
            // choose what to save, open or share.
            @Override
            public void onPageSelected(int position) {
                setTitle(String.format(Locale.ENGLISH, "%d / %s",position + 1, attachments.size()));
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        sdCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gallery save: the current entity's download link is loaded through Glide with a
                // cookie header built from the session and mail key, so protected links can be
                // fetched.
                final WhisperDetailItem.FileEntity entity = adapter.getFileEntities().get(currentPosition);
                String session = SessionUtil.getMirariaSession(WhisperPreviewListPhotosActivity.this);
                String mailKey = SessionUtil.getHMailKey(WhisperPreviewListPhotosActivity.this);
                GlideUrl url = new GlideUrl(entity.getLinkdownload(), HttpHeaders.cookieRequest(session, mailKey));
                GlideHelper.getGlideRequests(WhisperPreviewListPhotosActivity.this).load(url).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The drawable is turned into a bitmap; an animation gives its current frame.
                        Bitmap bitmap = toBitmap(resource);
                        saveToGallery(entity, bitmap);
                        // Returning false lets Glide go on and deliver the resource to its own
                        // target; the listener only uses the result.
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }
                }).submit();
            }
        });
        // The SD-card button follows the same download-allowed check as the share button, so both
        // appear or hide together.
        boolean showShare = FeatureUtils.isFileDownloadAllowed(this);
        shareButton.setVisibility(showShare ? View.VISIBLE : View.GONE);

        sdCardButton.setVisibility(showShare ? View.VISIBLE : View.GONE);
        showCloudDisk = SessionUtil.isCloudDiskSupported(this);
        cloudDiskButton.setVisibility(showCloudDisk ? View.VISIBLE : View.GONE);
        // Kept as a final local so the anonymous listeners and Glide callbacks can pass the
        // activity to AppUtil.
        final Activity activity = this;
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WhisperDetailItem.FileEntity entity = adapter.getFileEntities().get(currentPosition);
                // An empty path means no local copy was found, so the file must first be
                // downloaded and written to the path FileCache.buildFilePath gives for this
                // entity.
                final String path = FileCache.findLocalFile(WhisperPreviewListPhotosActivity.this, entity);
                if (TextUtils.isEmpty(path)) {
                    // Only photos are downloaded here; for other entities, video or not, this
                    // branch does nothing.
                    if (entity.getIs_photo()) {
                        String session = SessionUtil.getMirariaSession(WhisperPreviewListPhotosActivity.this);
                        String mailKey = SessionUtil.getHMailKey(WhisperPreviewListPhotosActivity.this);

                        GlideUrl url = new GlideUrl(entity.getLinkdownload(), HttpHeaders.cookieRequest(session, mailKey));
                        GlideHelper.getGlideRequests(WhisperPreviewListPhotosActivity.this).load(url).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                Bitmap bitmap = toBitmap(resource);
                                // saveBitmap swallows its own errors, so the existence check below
                                // is the only sign that writing failed; if the file is missing,
                                // nothing is opened.
                                saveBitmap(bitmap, FileCache.buildFilePath(WhisperPreviewListPhotosActivity.this, entity));
                                File file = new File(FileCache.buildFilePath(WhisperPreviewListPhotosActivity.this, entity));
                                if (!file.exists()) {
                                    return false;
                                }
                                AppUtil.openFile(activity, file, file.getName(), 101, getString(R.string.application_not_found_error));
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }
                        }).submit();
                    } else {
                        if (FileTypeUtil.getFileCategory(entity.getFilename()).equals("VIDEO")) {

                        }
                    }

                } else {
                    // The local copy is used as it is, with no download; if the path points to no
                    // file, the tap does nothing.
                    File file = new File(path);
                    if (!file.exists()) {
                        return;
                    }
                    AppUtil.openFile(activity, file, file.getName(), 101, getString(R.string.application_not_found_error));
                }
            }
        });
        cloudDiskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final WhisperDetailItem.FileEntity entity = adapter.getFileEntities().get(currentPosition);
                final String path = FileCache.findLocalFile(WhisperPreviewListPhotosActivity.this, entity);
                if (TextUtils.isEmpty(path)) {
                    String session = SessionUtil.getMirariaSession(WhisperPreviewListPhotosActivity.this);
                    String mailKey = SessionUtil.getHMailKey(WhisperPreviewListPhotosActivity.this);
                    GlideUrl url = new GlideUrl(entity.getLinkdownload(), HttpHeaders.cookieRequest(session, mailKey));
                    GlideHelper.getGlideRequests(WhisperPreviewListPhotosActivity.this).load(url).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            Bitmap bitmap = toBitmap(resource);
                            saveBitmap(bitmap, FileCache.buildFilePath(WhisperPreviewListPhotosActivity.this, entity));
                            File file = new File(FileCache.buildFilePath(WhisperPreviewListPhotosActivity.this, entity));
                            if (!file.exists()) {
                                return false;
                            }

                            // The string chosen by build type is used both as the target for
                            // shareFileToPackage and as the store id for openMarket when that app
                            // is missing.
                            final String cloudDiskHost = GlobalMessenger.isMofficeBuild(activity)?"webdisk.moffice.com.vn.hp":"webdisk.globalgroupware.com.vn.hp";

                            // A false result means the share did not reach the cloud-disk app, and
                            // the user is offered a dialog whose OK button opens the store for
                            // that app.
                            boolean opened = AppUtil.shareFileToPackage(activity, cloudDiskHost , file, file.getName(), 102, getString(R.string.application_not_found_error));
                            if (!opened) {
                                // The dialog is posted with runOnUiThread, so it is built on the
                                // UI thread whatever thread delivers the Glide callback.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        String msg = getString(R.string.application_clouddisk_not_found_error);
                                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                                        builder.setMessage(msg);
                                        builder.setNegativeButton(android.R.string.cancel, null);
                                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                AppUtil.openMarket(activity, cloudDiskHost);
                                            }
                                        });
                                        dialog  = builder.create();
                                        dialog.show();
                                    }
                                });
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).submit();
                } else {
                    File file = new File(path);
                    // As with the share button, a stale local path makes the tap a no-op rather
                    // than starting a download.
                    if (!file.exists()) {
                        return;
                    }

                    final String cloudDiskHost = GlobalMessenger.isMofficeBuild(activity)?"webdisk.moffice.com.vn.hp":"webdisk.globalgroupware.com.vn.hp";
                    boolean opened = AppUtil.shareFileToPackage(activity, cloudDiskHost, file, file.getName(), 102, getString(R.string.application_not_found_error));
                    if (!opened) {
                        String msg = getString(R.string.application_clouddisk_not_found_error);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(msg);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtil.openMarket(activity, cloudDiskHost);
                            }
                        });
                        dialog  = builder.create();
                        dialog.show();
                    }

                }
            }
        });
        // The info button is hidden for all entities, and the bars start hidden because fullScreen
        // is false.
        infoButton.setVisibility(View.GONE);
        fullScreen = false;
        setBarsVisible(fullScreen);
    }



    /**
     * Writing the JPEG happens on a new thread, so the file I/O stays off the UI thread. Only
     * after the write does the UI-thread step run FileStorage.saveMediaFile on the path and show
     * the saved toast.
     */
    private void saveToGallery(final WhisperDetailItem.FileEntity entity, final Bitmap bitmap) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The name comes from the entity's filename, placed where
                // FileStorage.resolveDefaultFile says and passed through
                // FileUtils.getUniqueFileName before saving.
                final String filePath = FileUtils.getUniqueFileName(FileStorage.resolveDefaultFile(entity.getFilename()));
                saveBitmap(bitmap, filePath);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FileStorage.saveMediaFile(WhisperPreviewListPhotosActivity.this, filePath);
                        String msg = getString(R.string.msg_save_image_board);
                        FileTypeUtil.showCenteredToast(WhisperPreviewListPhotosActivity.this, msg);
                    }
                });
            }
        }).start();
    }

    /**
     * A BitmapDrawable gives back its own bitmap without copying; any other drawable is drawn onto
     * a new ARGB_8888 bitmap of its intrinsic size.
     */
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, and Math.max clamps that to 1. A
        // ColorDrawable, for example, becomes a 1x1 bitmap, since createBitmap does not accept a
        // zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Writes the bitmap as a JPEG at quality 100, replacing any file at the path; JPEG keeps no
     * alpha, so transparent areas are not kept.
     */
    public static void saveBitmap(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        // Any failure to open, compress or flush is printed and swallowed, so callers never see an
        // exception and must check the file themselves.
        try {
            File file = new File(path);
            out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally so it is released on both success and failure; a
            // close error is printed as well.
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
     * Packs the list, the start index and a false "from detail" flag under the keys onCreate
     * reads, then launches the activity.
     */
    public static void start2(Context context, ArrayList<WhisperDetailItem.FileEntity> attachments, int position) {
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("BUNDLE_EXTRA_ATTACHMENTS", attachments);
        extras.putInt("BUNDLE_EXTRA_POSITION", position);
        extras.putBoolean("BUNDLE_EXTRA_FROM_DETAIL", false);
        launchWithExtras(context, extras);
    }


    /**
     * A null bundle starts the activity with no extras, so onCreate then gets a null attachment
     * list and position 0.
     */
    private static void launchWithExtras(Context context, @Nullable Bundle extras) {
        Intent intent = new Intent(context, WhisperPreviewListPhotosActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }
}
