/*
 * Plays a video file given by path in a VideoView with a MediaController, or shows a preview text
 * when no path is supplied. Tapping the video container flips a visibility flag that shows or
 * hides the action bar together with the controller. A menu item toggles full screen by hiding the
 * action bar and forcing landscape, and toggling back restores the bar and portrait. startWithPath
 * is the entry point that supplies the path and turns the controls on initially.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;

import app.messenger.ConnectionAwareActivity;

public class MirariaSecretPreviewVideoActivity extends ConnectionAwareActivity {

    private VideoView videoView;

    TextView previewText;

    private MediaController mediaController;

    /**
     * Full-screen state flipped only by the menu item; it starts false on every creation.
     */
    private boolean fullScreen;
    /**
     * Whether the action bar and controller should be visible; flipped by taps on the video
     * container.
     */
    private boolean controlsVisible;

    private ViewGroup previewContainer;

    /**
     * Only the action bar is shown or hidden here; the tap handler shows or hides the controller
     * itself.
     */
    private void setControlsVisible(boolean show) {
        if (show) {
            if (getSupportActionBar() != null) {
                getSupportActionBar().show();
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HangulViewUtils.setStatusBarColor(this, ContextCompat.getColor(this, R.color.color_bg_preview));
        setContentView(R.layout.activity_secret_preview);
        setTitle(getString(R.string.dlg_msg_file_preview));

        previewText = (TextView) findViewById(R.id.tv_preview);
        previewContainer = findViewById(R.id.vg_video_view);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String path = getIntent().getStringExtra("b_ext_url_path");
        // Initial visibility comes from the intent and defaults to hidden; startWithPath always
        // sets it to true.
        this.controlsVisible = getIntent().getBooleanExtra("BUNDLE_EXTRA_PREVIEW_FILE_BEFORE", false);

        fullScreen = false;
        setControlsVisible(controlsVisible);
        // TextUtils.isEmpty treats both null and an empty string as no path.
        if (TextUtils.isEmpty(path)) {
            previewText.setVisibility(View.VISIBLE);
        } else {
            // The player, controller and tap listener are set up only in this branch, so with no
            // path the container does not react to taps.
            videoView = (VideoView) findViewById(R.id.picassoVideoView);
            videoView.setVideoPath(path);

            mediaController = new MediaController(this);
            mediaController.setMediaPlayer(videoView);
            videoView.setMediaController(mediaController);
            videoView.requestFocus();
            videoView.start();
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Brings the controller back once playback ends so the user can replay or
                    // seek.
                    mediaController.show();
                }

            });

            previewContainer.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    controlsVisible = !controlsVisible;
                    setControlsVisible(controlsVisible);

                    if (controlsVisible) {
                        // Shows the controller with a 4000 ms timeout, so it hides again on its
                        // own while the action bar stays visible.
                        mediaController.show(4000);
                    } else {
                        mediaController.hide();
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_preview_video, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_preview_video_full_screen) {
            // Changes only the action bar and orientation; controlsVisible is not updated, so the
            // next tap flips from its old value.
            fullScreen = !fullScreen;
            if (fullScreen) {
                // hide control
                if (getSupportActionBar() != null) {
                    getSupportActionBar().hide();
                }
                // change video orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().show();
                }
                // change video orientation
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            return true;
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

    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
    }

    public static void startWithPath(Context context, String path) {
        Bundle args = new Bundle();
        args.putString("b_ext_url_path", path);
        // Controls start visible whenever the screen is opened through this helper.
        args.putBoolean("BUNDLE_EXTRA_PREVIEW_FILE_BEFORE", true);
        start(context, args);
    }

    public static void start(Context context, Bundle args) {
        Intent intent = new Intent(context, MirariaSecretPreviewVideoActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }
}
