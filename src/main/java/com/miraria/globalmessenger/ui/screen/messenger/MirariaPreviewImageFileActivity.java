/*
 * Shows one image full screen, with a bottom toolbar to export, share, send to a cloud-disk app or
 * transfer it. The static launchers put a mode number and the path, name, room key or file number
 * into the Intent extras. onCreate reads the mode, finds the image source (a chat message's stored
 * file, a local path, or a URL fetched with auth headers), wires the toolbar buttons for that
 * source and loads the image with Glide into previewImage. One shared Glide listener shows
 * previewText when nothing can be drawn. Tapping the image toggles both toolbars through
 * setBarsVisible, and saving a copy runs in the background FileExportTask.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.SessionUtil;
import app.messenger.AvatarDefaults;

import java.io.File;
import java.lang.ref.WeakReference;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import app.messenger.ChatDataAccess;
import app.messenger.ConnectionAwareActivity;
import app.messenger.HttpHeaders;
import com.bumptech.glide.request.RequestListener;
import app.messenger.ImageOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.engine.GlideException;

/**
 * onConnected and onDisconnected are required by ConnectionAwareActivity and are left empty here,
 * so connection changes do not affect the preview.
 */
public class MirariaPreviewImageFileActivity extends ConnectionAwareActivity {

    //툴바 표시 여부
    private boolean barsVisible;

    private Toolbar toolbar;
    private Toolbar bottomToolbar;

    /**
     * Kept in a field only so onDestroy can dismiss it; each failed cloud-disk share replaces it
     * with a new dialog, so only the latest one is tracked.
     */
    private AlertDialog cloudDiskDialog;

    /**
     * Buttons inside bottomToolbar; the cloud-disk and transfer buttons also depend on whether the
     * session supports a cloud disk.
     */
    private ViewGroup shareAny;
    private ViewGroup shareSdCard;
    private ViewGroup shareCloudDisk;
    private ViewGroup shareTransfer;

    private ImageView previewImage;
    /**
     * Shown whenever no image can be drawn: missing extras, no matching message, a Glide failure
     * or a null resource.
     */
    TextView previewText;

    /**
     * Intent extra names; only the file-number and file-key names are public, so a bundle built
     * elsewhere for startWithBundle falls back to the secret mode unless it carries the same mode
     * key string.
     */
    private static final String b_ext_file_path = "b_ext_file_path";
    private static final String b_ext_file_name = "b_ext_file_name";
    private static final String b_ext_room_key = "b_ext_room_key";
    public static final String b_ext_file_number_key = "b_ext_file_number_key";
    private static final String b_ext_mode = "b_ext_mode";
    public static final String b_ext_file_key = "b_ext_file_key";

    /**
     * Values stored under b_ext_mode; an Intent with no mode extra is treated as
     * b_ext_mode_secret.
     */
    private static final int b_ext_mode_secret = 1;
    private static final int b_ext_mode_file_path = 2;
    private static final int b_ext_mode_file_url = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar takes the preview background colour so the top of the screen matches the
        // image area.
        com.miraria.core.util.HangulViewUtils.setStatusBarColor(MirariaPreviewImageFileActivity.this, ContextCompat.getColor(MirariaPreviewImageFileActivity.this, R.color.color_bg_preview));
        setContentView(R.layout.activity_miraria_secret_preview);
        setTitle(getString(R.string.dlg_msg_file_preview));
        previewText = findViewById(R.id.tv_preview);
        toolbar = findViewById(R.id.toolBar);

        // The toolbar must be installed as the support action bar before the getSupportActionBar
        // calls below, which assume one exists.
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(com.miraria.core.util.HangulViewUtils.getThemeDrawable(MirariaPreviewImageFileActivity.this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        bottomToolbar = (Toolbar) findViewById(R.id.bottom_toolbar);
        shareAny = (ViewGroup) bottomToolbar.findViewById(R.id.share_any);
        shareCloudDisk = (ViewGroup) bottomToolbar.findViewById(R.id.share_cloudisk);
        shareTransfer = (ViewGroup) bottomToolbar.findViewById(R.id.share_transfer);
        shareSdCard = (ViewGroup) bottomToolbar.findViewById(R.id.share_sd_card);

        // The cloud-disk and transfer buttons share one visibility, but the file-path and URL
        // branches later hide the transfer button whatever this check says.
        boolean isUseCloudDisk = SessionUtil.isCloudDiskSupported(MirariaPreviewImageFileActivity.this);
        int visibility = (isUseCloudDisk ? View.VISIBLE : View.GONE);
        shareCloudDisk.setVisibility(visibility);
        shareTransfer.setVisibility(visibility);

        // Secret mode is the default, so an Intent from startWithBundle(context, null) has mode 1
        // and no room key, and ends at the early return that shows previewText.
        int mode = getIntent().getIntExtra(b_ext_mode, b_ext_mode_secret);

        // Turns off memory and disk caching so the local file is decoded again each time; only the
        // secret and file-path branches use these options, while the URL branch builds its own.
        ImageOptions opts = new ImageOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE);

        // Both callbacks return false, so Glide still does its normal handling, putting the
        // resource or error drawable into previewImage; the listener only switches previewText.
        RequestListener listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                previewText.setVisibility(View.VISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                previewText.setVisibility((resource == null ? View.VISIBLE : View.GONE));

                return false;
            }
        };

        if (mode == b_ext_mode_secret) {
            final String roomKey = getIntent().getStringExtra(b_ext_room_key);
            final String filenumber = getIntent().getStringExtra(b_ext_file_number_key);

            // Returning here skips the bar setup and the image tap listener below, so the screen
            // stays as the layout and the first toolbar setup left it.
            if (TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(filenumber))     {
                previewText.setVisibility(View.VISIBLE);
                return;
            }

            // The message is looked up by room key and file number; if it has no row or no
            // attached file there is nothing to show.
            final com.miraria.globalmessenger.provider.Message2 message = ChatDataAccess.getInstance().getFileMessageByNumberKey(this, roomKey, filenumber);
            if (message == null || message.getFile() == null) {
                previewText.setVisibility(View.VISIBLE);
                return;
            }

            // The anonymous click listeners below capture this activity reference and the final
            // message, roomKey and path values.
            final Activity activity = MirariaPreviewImageFileActivity.this;
            shareSdCard.setVisibility(View.VISIBLE);
            shareSdCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path is read again at click time and the click is silently ignored if
                    // the file is missing then.
                    File file = new File(message.getFile().getFilePath());
                    if (!file.exists()) {
                        return;
                    }
                    // The absolute path is the copy source and the file's own name becomes the
                    // base of the exported file name.
                    new FileExportTask(MirariaPreviewImageFileActivity.this).execute(file.getAbsolutePath(),
                            file.getName());
                }
            });

            shareAny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(message.getFile().getFilePath());
                    if (!file.exists()) {
                        return;
                    }
                    // Hands the file to the AppUtil sharing helper together with the
                    // application-not-found message string.
                    com.miraria.globalmessenger.util.AppUtil.shareFile(activity, file, file.getName(),
                            101,
                            getString(R.string.application_not_found_error));
                }
            });
            shareCloudDisk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(message.getFile().getFilePath());
                    if (!file.exists()) {
                        return;
                    }
                    // Two fixed target packages are chosen by GlobalMessenger.isMofficeBuild; the
                    // same choice is repeated in each mode branch.
                    String pkg = "";
                    if (GlobalMessenger.isMofficeBuild(activity)) {
                        pkg = "webdisk.moffice.com.vn.hp";
                    } else {
                        pkg = "webdisk.globalgroupware.com.vn.hp";
                    }
                    // When sending to the chosen package fails, a dialog offers to open the market
                    // page for that same package, and Cancel just closes it.
                    if (!com.miraria.globalmessenger.util.AppUtil.shareFileToPackage(activity, pkg, file,
                            file.getName(), 102,
                            getString(R.string.application_not_found_error))) {
                        String msg = getString(R.string.application_clouddisk_not_found_error);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(msg);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        // pkg is assigned more than once, so it is not effectively final; this
                        // final copy is what the anonymous listener can capture.
                        final String pkgName = pkg;
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                com.miraria.globalmessenger.util.AppUtil.openMarket(activity, pkgName);
                            }
                        });
                        // Stored before showing so onDestroy can dismiss it if the activity closes
                        // while it is open.
                        cloudDiskDialog = builder.create();
                        cloudDiskDialog.show();
                    }
                }
            });
            shareTransfer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The transfer uses the room key plus the message number and create date
                    // rather than the local file, so no existence check is done here.
                    MessengerCenterService.startFileWant(activity, roomKey,
                            message.getNumber(), message.getCreateDate());
                }
            });

            // previewImage is only looked up inside each mode branch, after the early returns for
            // missing data.
            previewImage = (ImageView) findViewById(R.id.imv_photo);
            GlideHelper.getGlideRequests(this).load(message.getFile().getFilePath())
                        .apply(opts)
                        .listener(listener)
                        .into(previewImage);
        } else if (mode == b_ext_mode_file_path) {
            // File-path mode: only filePath is required; fileName may be empty and is passed as is
            // to the export task, while the share buttons use the file's own name.
            final String filePath = getIntent().getStringExtra(b_ext_file_path);
            final String fileName = getIntent().getStringExtra(b_ext_file_name);
            if (TextUtils.isEmpty(filePath))     {
                previewText.setVisibility(View.VISIBLE);
                return;
            }

            final Activity activity = MirariaPreviewImageFileActivity.this;

            shareSdCard.setVisibility(View.VISIBLE);
            shareSdCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No existence check here; if the source is missing, FileExportTask finds no
                    // source after the copy and returns null, so no toast is shown.
                    new FileExportTask(MirariaPreviewImageFileActivity.this).execute(filePath, fileName);
                }
            });
            shareAny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }
                    com.miraria.globalmessenger.util.AppUtil.shareFile(activity, file, file.getName(),
                            101,
                            getString(R.string.application_not_found_error));
                }
            });
            shareCloudDisk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }
                    String pkg = "";
                    if (GlobalMessenger.isMofficeBuild(activity)) {
                        pkg = "webdisk.moffice.com.vn.hp";
                    } else {
                        pkg = "webdisk.globalgroupware.com.vn.hp";
                    }
                    if (!com.miraria.globalmessenger.util.AppUtil.shareFileToPackage(activity, pkg, file,
                            file.getName(), 102,
                            getString(R.string.application_not_found_error))) {
                        String msg = getString(R.string.application_clouddisk_not_found_error);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(msg);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        final String pkgName = pkg;
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                com.miraria.globalmessenger.util.AppUtil.openMarket(activity, pkgName);
                            }
                        });
                        cloudDiskDialog = builder.create();
                        cloudDiskDialog.show();
                    }
                }
            });
            // This mode has no chat message to transfer, so the transfer button is hidden even
            // when the cloud disk is supported.
            shareTransfer.setVisibility(View.GONE);
            previewImage = (ImageView) findViewById(R.id.imv_photo);
            GlideHelper.getGlideRequests(this).load(filePath).apply(opts).listener(listener).into(previewImage);
        } else if (mode == b_ext_mode_file_url) {
            // URL mode: b_ext_file_path holds the address to load, and b_ext_file_key goes into
            // the request headers.
            final String filePath = getIntent().getStringExtra(b_ext_file_path);
            final String fileName = getIntent().getStringExtra(b_ext_file_name);
            final String fileKey = getIntent().getStringExtra(b_ext_file_key);
            if (TextUtils.isEmpty(filePath))     {
                previewText.setVisibility(View.VISIBLE);
                return;
            }

            final Activity activity = MirariaPreviewImageFileActivity.this;

            shareSdCard.setVisibility(View.VISIBLE);
            shareSdCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FileExportTask(MirariaPreviewImageFileActivity.this).execute(filePath, fileName);
                }
            });
            shareAny.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }
                    com.miraria.globalmessenger.util.AppUtil.shareFile(activity, file, file.getName(),
                            101,
                            getString(R.string.application_not_found_error));
                }
            });
            shareCloudDisk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }
                    String pkg = "";
                    if (GlobalMessenger.isMofficeBuild(activity)) {
                        pkg = "webdisk.moffice.com.vn.hp";
                    } else {
                        pkg = "webdisk.globalgroupware.com.vn.hp";
                    }
                    if (!com.miraria.globalmessenger.util.AppUtil.shareFileToPackage(activity, pkg, file,
                            file.getName(), 102,
                            getString(R.string.application_not_found_error))) {
                        String msg = getString(R.string.application_clouddisk_not_found_error);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(msg);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        final String pkgName = pkg;
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                com.miraria.globalmessenger.util.AppUtil.openMarket(activity, pkgName);
                            }
                        });
                        cloudDiskDialog = builder.create();
                        cloudDiskDialog.show();
                    }
                }
            });
            // As in file-path mode, there is no message to transfer, so the transfer button is
            // hidden.
            shareTransfer.setVisibility(View.GONE);
            previewImage = (ImageView) findViewById(R.id.imv_photo);

            // A GlideUrl carries the headers built from the current session auth key and the file
            // key, with a placeholder while loading, an error drawable on failure, fitCenter
            // scaling and no fade animation.
            GlideHelper.getGlideRequests(this)
                    .load(new GlideUrl(filePath, HttpHeaders.apiKeyFileRequest(SessionUtil.getNewAuthKey(this), fileKey)))
                    .apply(new ImageOptions()
                                    .placeholder(AvatarDefaults.DEFAULT)
                                    .error(R.drawable.tc_bg_error_1)
                                    .fitCenter()
                    .dontAnimate())
                    .listener(listener)
                    .into(previewImage);
        }
        // The bars start visible and each tap on the image flips barsVisible and applies it, so
        // two taps return to the starting state.
        barsVisible = true;
        setBarsVisible(barsVisible);
        previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                barsVisible = !barsVisible;
                setBarsVisible(barsVisible);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing before the window goes away avoids a
        // leaked-window error from the framework.
        if (cloudDiskDialog != null && cloudDiskDialog.isShowing()) {
            cloudDiskDialog.dismiss();
            cloudDiskDialog = null;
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

    //-----------------------------------------------------------------//
    //                                Method                           //
    //-----------------------------------------------------------------//

    private void setBarsVisible(boolean visible) {
        // The bottom toolbar follows the action bar only when an action bar exists; with none,
        // neither bar changes and barsVisible still flips.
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

    //-----------------------------------------------------------------//
    //                                Override                         //
    //-----------------------------------------------------------------//
    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
    }

    /**
     * Starts file-path mode; the name given here becomes the base name of any exported copy.
     */
    public static void startWithFilePath(Context context, String filePath, String fileName) {
        Bundle b = new Bundle();
        b.putString(b_ext_file_path, filePath);
        b.putString(b_ext_file_name, fileName);
        b.putInt(b_ext_mode, b_ext_mode_file_path);

        startWithBundle(context, b);
    }

    /**
     * Starts secret mode, where the image comes from the stored chat message for this room key and
     * file number.
     */
    public static void startFromRoomKey(Context context, String roomKey, String filenumber) {
        Bundle bundle = new Bundle();
        bundle.putString(b_ext_room_key, roomKey);
        bundle.putString(b_ext_file_number_key, filenumber);
        bundle.putInt(b_ext_mode, b_ext_mode_secret);

        startWithBundle(context, bundle);
    }

    /**
     * A null bundle gives an Intent with no extras, which onCreate treats as secret mode with no
     * room key and answers by showing previewText.
     */
    public static void startWithBundle(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MirariaPreviewImageFileActivity.class);
        if (bundle != null)
            intent.putExtras(bundle);
        context.startActivity(intent);
    }

    /**
     * Static, holding the context only through a WeakReference, so a running copy does not keep
     * the activity alive; results are dropped if the context is gone.
     */
    private static class FileExportTask extends AsyncTask<String, Void, String> {

        private WeakReference<Context> contextRef;

        FileExportTask(Context context) {
            this.contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            // params[0] is the source path and params[1] the file name used to build the
            // destination.
            File file = new File(params[0]);
            String fileName = params[1];

            // The bare name is turned into a path under the export location, then passed through
            // getUniqueFileName; the returned path is the copy target and the task's result.
            fileName = com.miraria.globalmessenger.FileExporter.getExportFilePath(fileName);

            fileName = FileUtils.getUniqueFileName(fileName);

            // The copied file is checked against the source, and null is returned if the copy did
            // not complete.
            FileUtils.copyFile(file.getAbsolutePath(), fileName);
            // For example, a 2048-byte source copied to a 1024-byte file fails the length test, so
            // the task returns null and no toast appears.
            File exported = new File(fileName);
            if (!file.exists() || !exported.exists() || exported.length() != file.length()) {
                return null;
            }

            return fileName;
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing happens when the context has been collected or the export failed, so a
            // failed export gives no message.
            Context context = contextRef.get();
            if (context != null && result != null) {
                // The new file is passed to FileExporter.scanFile before the confirmation toast is
                // shown.
                com.miraria.globalmessenger.FileExporter.scanFile(context, result);
                Toast.makeText(context, R.string.preview_copy_export_info, Toast.LENGTH_SHORT).show();
            }
        }
    }


}
