/*
 * Shows one image loaded through Glide from a string passed in the launching Intent, under a
 * toolbar that a tap on the image hides or shows. start(Context, String) stores the string as the
 * only extra. onCreate reads it back and shows a hint text instead when it is empty, when loading
 * fails, or when no resource arrives. The toolbar is set up before the string is checked, so the
 * back button works even when there is nothing to show.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.load.DataSource;
import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlideHelper;

import app.messenger.AvatarDefaults;
import app.messenger.ConnectionAwareActivity;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import app.messenger.ImageOptions;
import com.bumptech.glide.request.target.Target;

public class MirariaSecretPreviewImageActivity extends ConnectionAwareActivity {

    private ImageView imagePhoto;

    /**
     * Visible when the extra is empty, when the load fails, or when the ready resource is null.
     */
    TextView hintText;

    /**
     * Starts true once a load begins, and flips on each tap of the image.
     */
    private boolean controlsVisible;

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    /**
     * Changes nothing when no support action bar is set, because both branches check for one.
     */
    private void setActionBarVisible(boolean visible) {
        if (visible) {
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
        setContentView(R.layout.activity_secret_image_preview);
        setTitle(getString(R.string.dlg_msg_file_preview));
        hintText = (TextView) findViewById(R.id.tv_preview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // get image path and load it
        String imagePath = getIntent().getStringExtra("b_ext_url_path");
        // An empty or missing string shows the hint and returns, leaving imagePhoto null and no
        // tap handler wired.
        if (TextUtils.isEmpty(imagePath)) {
            hintText.setVisibility(View.VISIBLE);
            return;
        }
        imagePhoto = (ImageView) findViewById(R.id.imv_photo);
        ImageOptions options = new ImageOptions().skipCache(true).placeholder(AvatarDefaults.defaultImage);
        RequestListener listener = new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                hintText.setVisibility(View.VISIBLE);
                // Returning false from both callbacks lets Glide go on with its own handling of
                // the target, so the listener only adjusts the hint.
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                hintText.setVisibility(null == resource ? View.VISIBLE : View.GONE);
                return false;
            }

        };
        GlideHelper.getGlideRequests(this).load(imagePath).apply(options).listener(listener).into(imagePhoto);

        // Set only on the success path, so the tap toggle below starts from visible.
        controlsVisible = true;
        setActionBarVisible(controlsVisible);
        imagePhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                controlsVisible = !controlsVisible;
                setActionBarVisible(controlsVisible);
            }

        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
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
     * Wraps the path in a Bundle under the same key that onCreate reads.
     */
    public static void start(Context context, String imagePath) {
        Bundle bundle = new Bundle();
        bundle.putString("b_ext_url_path", imagePath);
        start(context, bundle);
    }

    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MirariaSecretPreviewImageActivity.class);
        // With a null bundle the Intent has no extras, so onCreate finds an empty path and shows
        // only the hint.
        if (null != bundle) {
            intent.putExtras(bundle);
        }
        context.startActivity(intent);
    }

}
