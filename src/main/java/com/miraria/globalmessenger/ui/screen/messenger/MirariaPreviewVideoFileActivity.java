/*
 * Plays a local video file in a VideoView with a MediaController, and offers a bottom toolbar of
 * share actions for that same file. The file comes from one of two sources. In mode 1, the
 * default, it is a chat message looked up by room key and file number key; in mode 2 it is a path
 * passed directly. The static start helpers pack these extras into the launching Intent, and both
 * onCreate and onResult read them back. onCreate wires the share buttons and the player for the
 * chosen mode, and the shared controlsVisible and isFullScreen flags decide which bars show. A
 * playback error raises a confirm dialog whose onResult hands the file to an external app.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.util.FileUtils;
import com.miraria.globalmessenger.FileStorage;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.provider.Message2;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.io.File;
import java.lang.ref.WeakReference;

import app.messenger.ChatDataAccess;
import app.messenger.ConfirmDialogFragment;
import app.messenger.ConnectionAwareActivity;

/**
 * Implements ConfirmListener so that the playback error dialog built in onCreate reports the
 * user's choice back through onResult.
 */
public class MirariaPreviewVideoFileActivity extends ConnectionAwareActivity implements ConfirmDialogFragment.ConfirmListener {

    /**
     * Stays null when onCreate returns early for missing input, which is why onStop, onDestroy and
     * onConfigurationChanged check it before use.
     */
    private VideoView videoView;

    /**
     * Created only on the paths where a video is set up; the completion and tap handlers call show
     * and hide on it.
     */
    private MediaController mediaController;

    /**
     * True while the full-screen menu option is on; setActionBarVisible reads it so that showing
     * the controls in full screen still keeps the bottom toolbar hidden.
     */
    private boolean isFullScreen;

    /**
     * Made visible in place of the player when the extras are missing or the message has no file.
     */
    TextView previewText;

    private Toolbar toolbar;

    private Toolbar bottomToolbar;

    /**
     * The four share buttons below are looked up inside bottomToolbar; cloud disk and transfer are
     * shown only when the session supports cloud disk, and transfer is hidden again in mode 2.
     */
    private ViewGroup shareAny;

    private ViewGroup shareCloudDisk;

    private ViewGroup shareTransfer;

    private ViewGroup shareSdCard;

    /**
     * Keeps the most recent "cloud disk app missing" dialog so onDestroy can dismiss it; each
     * failed cloud-disk share replaces the reference.
     */
    private AlertDialog alertDialog;

    /**
     * Whether the toolbars and playback controls should be shown; it starts true in onCreate and
     * flips on each tap of videoContainer.
     */
    private boolean controlsVisible;

    /**
     * Tap target that toggles controlsVisible; it is wired only when a video is set up.
     */
    private ViewGroup videoContainer;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_preview_video, menu);
        return true;
    }

    /**
     * Nothing on this screen depends on connection state, so both connection callbacks are empty.
     */
    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    /**
     * Shows or hides the top action bar and the bottom toolbar together, and changes nothing if no
     * support action bar is set. For example, with visible true and isFullScreen true, the action
     * bar shows but the bottom toolbar stays GONE.
     */
    private void setActionBarVisible(boolean visible) {
        if (visible) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
                bottomToolbar.setVisibility(isFullScreen ? View.GONE : View.VISIBLE);
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
                bottomToolbar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog still showing when its activity is destroyed would leak its window, so it is
        // dismissed here.
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        // stopPlayback releases the underlying media player.
        if (null != videoView){
            videoView.stopPlayback();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));
        setContentView(R.layout.activity_miraria_secret_video_preview);
        setTitle(getString(R.string.dlg_msg_file_preview));
        previewText = (TextView) findViewById(R.id.tv_preview);
        toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the layout's toolbar.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new OnClickListener() {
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
        videoContainer = (ViewGroup) findViewById(R.id.vg_video_view);
        // Hides the cloud disk and transfer buttons when the session does not support cloud disk.
        boolean isCloudDiskSupported = SessionUtil.isCloudDiskSupported(this);
        shareCloudDisk.setVisibility(isCloudDiskSupported ? View.VISIBLE : View.GONE);
        shareTransfer.setVisibility(isCloudDiskSupported ? View.VISIBLE : View.GONE);
        // A missing extra defaults to 1, so only an explicit value other than 1 takes the
        // file-path branch.
        int mode = getIntent().getIntExtra("b_ext_mode", 1);
        controlsVisible = true;
        isFullScreen = false;
        // Applies the initial state before any early return, so the top bar and bottom toolbar are
        // visible even when only the hint text shows.
        setActionBarVisible(controlsVisible);
        if (mode == 1) {
            final String roomKey = getIntent().getStringExtra("b_ext_room_key");
            String fileNumberKey = getIntent().getStringExtra("b_ext_file_number_key");
            // Missing keys show the hint and return before any listener or player is set, leaving
            // videoView and mediaController null.
            if (TextUtils.isEmpty(roomKey) || TextUtils.isEmpty(fileNumberKey)) {
                previewText.setVisibility(View.VISIBLE);
                return;
            }
            // The message is fetched once and captured by every listener below; each handler
            // re-reads its file path at click time.
            final Message2 message = ChatDataAccess.getInstance().getFileMessageByNumberKey(this, roomKey, fileNumberKey);
            if (null == message || null == message.getFile()) {
                previewText.setVisibility(View.VISIBLE);
                return;
            }
            shareSdCard.setVisibility(View.VISIBLE);
            shareSdCard.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The file's existence is checked at click time, and a missing file makes the
                    // click do nothing.
                    final File file = new File(message.getFile().getFilePath());
                    if (!file.exists()) {
                        return;
                    }
                    // ExportFileTask takes the source path as the first parameter and the file
                    // name as the second.
                    ExportFileTask exportFileTask = new ExportFileTask(MirariaPreviewVideoFileActivity.this);
                    exportFileTask.execute(file.getAbsolutePath(), file.getName());
                }

            });
            // Captured for use inside the anonymous listeners, where this refers to the listener.
            final MirariaPreviewVideoFileActivity thisActivity = this;
            shareAny.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final File file = new File(message.getFile().getFilePath());
                    if (!file.exists()) {
                        return;
                    }
                    // Passes request code 101 and the application-not-found string to
                    // AppUtil.shareFile.
                    AppUtil.shareFile(thisActivity, file, file.getName(), 101, getString(R.string.application_not_found_error));
                }

            });
            shareCloudDisk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final File file = new File(message.getFile().getFilePath());
                    if (!file.exists()) {
                        return;
                    }

                    // One of two fixed package names is chosen according to
                    // GlobalMessenger.isMofficeBuild.
                    final String packageName = GlobalMessenger.isMofficeBuild(thisActivity) ? "webdisk.moffice.com.vn.hp" : "webdisk.globalgroupware.com.vn.hp";
                    boolean pass = AppUtil.shareFileToPackage(thisActivity, packageName, file, file.getName(), 102, getString(R.string.application_not_found_error));
                    // When shareFileToPackage returns false, a dialog is shown whose OK button
                    // calls AppUtil.openMarket for the same package name.
                    if (!pass) {
                        String errorMsg = getString(R.string.application_clouddisk_not_found_error);
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setMessage(errorMsg);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtil.openMarket(thisActivity, packageName);
                            }

                        });
                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                }

            });
            shareTransfer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Passes the room key plus the message's number and create date to the
                    // service; unlike the other buttons, it does not check the local file.
                    MessengerCenterService.startFileWant(thisActivity, roomKey, message.getNumber(), message.getCreateDate());
                }

            });
            videoView = (VideoView) findViewById(R.id.picassoVideoView);
            videoView.setVideoPath(message.getFile().getFilePath());
            // Returning true marks the error as handled, so VideoView shows none of its own error
            // UI and the confirm dialog is the only feedback.
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    ConfirmDialogFragment.newInstance(MirariaPreviewVideoFileActivity.this.getString(R.string.alert_confirm_title), getString(R.string.preview_video_error), 1).show(getSupportFragmentManager());
                    return true;
                }
            });
            mediaController = new MediaController(this);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            // Playback starts as soon as the screen is created, without waiting for user input.
            videoView.start();
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    // Shows the controller again when playback reaches the end.
                    mediaController.show();
                }
            });
            videoContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Each tap flips the flag. From the start state, the first tap hides the bars
                    // and the controller, and the second shows them again with the controller held
                    // for 4000 ms.
                    controlsVisible = !controlsVisible;
                    setActionBarVisible(controlsVisible);
                    if (controlsVisible) {
                        mediaController.show(4000);
                    } else {
                        mediaController.hide();
                    }
                }

            });
        } else {
            // In mode 2 only the path is required; the name may be null and is passed as is to the
            // export task and to onResult's openFile.
            final String filePath = getIntent().getStringExtra("b_ext_file_path");
            final String fileName = getIntent().getStringExtra("b_ext_file_name");
            if (TextUtils.isEmpty(filePath)) {
                previewText.setVisibility(View.VISIBLE);
                return;
            }
            shareSdCard.setVisibility(View.VISIBLE);
            // This export starts without checking that the file exists, unlike the mode 1 handler
            // and the other mode 2 share buttons.
            shareSdCard.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ExportFileTask exportFileTask = new ExportFileTask(MirariaPreviewVideoFileActivity.this);
                    exportFileTask.execute(filePath, fileName);
                }

            });
            final MirariaPreviewVideoFileActivity thisActivity = this;
            shareAny.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }
                    AppUtil.shareFile(thisActivity, file, file.getName(), 101, getString(R.string.application_not_found_error));
                }

            });
            shareCloudDisk.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    final File file = new File(filePath);
                    if (!file.exists()) {
                        return;
                    }

                    final String packageName = GlobalMessenger.isMofficeBuild(thisActivity) ? "webdisk.moffice.com.vn.hp" : "webdisk.globalgroupware.com.vn.hp";
                    boolean pass = AppUtil.shareFileToPackage(thisActivity, packageName, file, file.getName(), 102, getString(R.string.application_not_found_error));
                    if (!pass) {
                        String errorMsg = getString(R.string.application_clouddisk_not_found_error);
                        AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
                        builder.setMessage(errorMsg);
                        builder.setNegativeButton(android.R.string.cancel, null);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppUtil.openMarket(thisActivity, packageName);
                            }

                        });
                        alertDialog = builder.create();
                        alertDialog.show();
                    }
                }

            });
            // Transfer needs a chat message, so it is hidden here even if cloud disk support made
            // it visible earlier.
            shareTransfer.setVisibility(View.GONE);
            videoView = (VideoView) findViewById(R.id.picassoVideoView);
            videoView.setVideoPath(filePath);
            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    ConfirmDialogFragment.newInstance(MirariaPreviewVideoFileActivity.this.getString(R.string.alert_confirm_title), getString(R.string.preview_video_error), 1).show(getSupportFragmentManager());
                    return true;
                }
            });
            mediaController = new MediaController(this);
            // Binds the controller to the VideoView explicitly before VideoView attaches it.
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            videoView.start();
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaController.show();
                }
            });
            videoContainer.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same toggle as in mode 1: bars and controller hide together, and on showing,
                    // the controller stays for 4000 ms.
                    controlsVisible = !controlsVisible;
                    setActionBarVisible(controlsVisible);
                    if (controlsVisible) {
                        mediaController.show(4000);
                    } else {
                        mediaController.hide();
                    }
                }

            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Playback is stopped whenever the activity leaves the screen; videoView is null when
        // onCreate returned early.
        if (null != videoView){
            videoView.stopPlayback();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each press toggles full screen. Entering hides both bars and forces landscape; leaving
        // shows both bars and forces portrait, without touching controlsVisible.
        if (item.getItemId() == R.id.menu_preview_video_full_screen) {
            isFullScreen = !isFullScreen;
            if (isFullScreen) {
                // set full screen
                bottomToolbar.setVisibility(View.GONE);
                getSupportActionBar().hide();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                // exit full screen
                bottomToolbar.setVisibility(View.VISIBLE);
                getSupportActionBar().show();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stretches the video to the new display size after a rotation. It does nothing when videoView
     * was not created because onCreate returned early.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (null == videoView) {
            return;
        }
        // For example, a 1920x1080 landscape display sets the params to width 1920 and height 1080
        // with no left margin.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
        params.width = metrics.widthPixels;
        params.height = metrics.heightPixels;
        params.leftMargin = 0;
    }

    /**
     * Mode 2 launch; the path alone decides whether a video is shown.
     */
    public static void startWithFilePath(Context context, String filePath, String fileName) {
        Bundle bundle = new Bundle();
        bundle.putString("b_ext_file_path", filePath);
        bundle.putString("b_ext_file_name", fileName);
        bundle.putInt("b_ext_mode", 2);
        start(context, bundle);
    }

    /**
     * Mode 1 launch; onCreate resolves the two keys to a stored file message.
     */
    public static void startWithRoomFile(Context context, String roomKey, String fileNumberKey) {
        Bundle bundle = new Bundle();
        bundle.putString("b_ext_room_key", roomKey);
        bundle.putString("b_ext_file_number_key", fileNumberKey);
        bundle.putInt("b_ext_mode", 1);
        start(context, bundle);
    }

    /**
     * With a null bundle the Intent carries no extras, so onCreate defaults to mode 1, finds empty
     * keys and shows only the hint.
     */
    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MirariaPreviewVideoFileActivity.class);
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

    /**
     * Acts only on confirmation and ignores what and args. It re-reads the launch extras and, in
     * mode 1, looks the message up again before opening the file with request code 100.
     */
    @Override
    public void onResult(boolean confirmed, int what, Object args) {
        if (confirmed) {
            int mode = getIntent().getIntExtra("b_ext_mode", 1);
            if (mode == 1) {
                final String roomKey = getIntent().getStringExtra("b_ext_room_key");
                final String fileNumberKey = getIntent().getStringExtra("b_ext_file_number_key");
                Message2 message = ChatDataAccess.getInstance().getFileMessageByNumberKey(this, roomKey, fileNumberKey);
                AppUtil.openFile(this, new File(message.getFile().getFilePath()), message.getFile().getFileName(), 100, getString(R.string.application_not_found_error));
            } else {
                final String filePath = getIntent().getStringExtra("b_ext_file_path");
                final String fileName = getIntent().getStringExtra("b_ext_file_name");
                AppUtil.openFile(this, new File(filePath), fileName, 100, getString(R.string.application_not_found_error));
            }
        }
    }

    /**
     * Copies the file off the main thread and then reports on the main thread. It holds the
     * context through a WeakReference so a pending task does not keep the activity alive.
     */
    private static class ExportFileTask extends AsyncTask<String, Void, String> {

        private WeakReference<Context> contextRef;

        ExportFileTask(Context context) {
            contextRef = new WeakReference<Context>(context);
        }

        @Override
        protected String doInBackground(String... params) {
            File file = new File(params[0]);
            // getUniqueFileName turns the export location for the given name into a target path
            // that doesn't clash with an existing file.
            String exportedFileName = FileUtils.getUniqueFileName(com.miraria.globalmessenger.FileExporter.getExportFilePath(params[1]));
            FileUtils.copyFile(file.getAbsolutePath(), exportedFileName);
            // The target path is returned so onPostExecute can pass it to FileExporter.scanFile.
            return exportedFileName;
        }

        @Override
        protected void onPostExecute(String result) {
            Context context = contextRef.get();
            // If the activity has already been collected, the copy stays in place but neither the
            // scan nor the toast happens.
            if (null != context) {
                com.miraria.globalmessenger.FileExporter.scanFile(context, result);
                Toast.makeText(context, R.string.preview_copy_export_info, Toast.LENGTH_SHORT).show();
            }
        }

    }

}
