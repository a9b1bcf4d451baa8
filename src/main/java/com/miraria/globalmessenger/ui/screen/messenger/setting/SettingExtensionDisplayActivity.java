/*
 * Hosts the display settings for one chat theme and runs the wallpaper image flow.
 * DisplaySettingFragment is shown first; its openWallpaperSettings callback swaps in
 * WallpaperSettingFragment under a fixed tag. That fragment's camera and gallery callbacks start
 * capture (request code 1, after a camera permission check) or pick (code 2). onActivityResult
 * then turns the returned image into a file and sends it to the cropper, locked to the wallpaper
 * aspect ratio. The cropped file goes back to the wallpaper fragment, which is found by the same
 * tag, through saveWallpaper, and onResume refreshes that fragment's preview.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.GlobalMessenger;
import com.miraria.globalmessenger.android_permission.PermissionDialogFragment;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;

import app.messenger.AuthSession;
import app.messenger.ConnectionAwareActivity;

public class SettingExtensionDisplayActivity extends ConnectionAwareActivity implements DisplaySettingFragment.DisplaySettingListener, WallpaperSettingFragment.GalleryCameraListener, PermissionDialogFragment.PermissionDialogListener {

    /**
     * Held so the toolbar back arrow can notify the fragment; on recreation it is re-found by tag
     * rather than created again.
     */
    private DisplaySettingFragment displayFragment;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        int wallpaperHeight = getResources().getInteger(R.integer.chat_theme_background_height);
        int wallpaperWidth = getResources().getInteger(R.integer.chat_theme_background_width);
        // The decor view's right and bottom edges are used as the screen size; both are 0 if the
        // window has not been laid out yet.
        int screenWidth = getWindow().getDecorView().getRight();
        int screenHeight = getWindow().getDecorView().getBottom();
        // Scale the crop height to the screen's aspect ratio when it can be computed
        wallpaperHeight = screenWidth > 0 && wallpaperWidth * screenHeight / screenWidth > 0 ? wallpaperWidth * screenHeight / screenWidth : wallpaperHeight;
        String cameraImagePath = null;
        // Code 1 is the camera result, matching the code passed to AppUtil.captureImage. A cancel
        // returns before the saved-file location is read.
        if (requestCode == 1) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            cameraImagePath = AppUtil.getSavedFileUri(this).toString();
            cameraImagePath = FileUtils.getPathFromUriString(this, cameraImagePath);
            File imageFile = new File(cameraImagePath);
            // The crop starts only for an existing, non-empty file; otherwise the result is
            // dropped without feedback.
            if (imageFile.exists() && imageFile.length() > 0) {
                CropImage.ActivityBuilder builder = CropImage.activity(Uri.fromFile(imageFile));
                // A padding ratio of 0 makes the initial crop window cover the whole image, and
                // the fixed aspect ratio keeps the crop in the same proportions as the computed
                // wallpaper size.
                builder.setInitialCropWindowPaddingRatio(0F);
                builder.setGuidelines(CropImageView.Guidelines.ON);
                builder.setAspectRatio(wallpaperWidth, wallpaperHeight);
                builder.start(this);
            }

        } else if (requestCode == 2) {
            if (resultCode == RESULT_CANCELED) {
                return;
            }
            // Code 2 is the gallery result from onGalleryClick; the returned URI is converted to a
            // file path so it follows the same crop path as the camera image.
            Uri photoData = data.getData();
            String photoPath = photoData.toString();
            if (!TextUtils.isEmpty(photoPath)) {
                photoPath = FileUtils.getPathFromUriString(this, photoPath);
            }
            File file = new File(photoPath);
            if (file.exists() && file.length() > 0) {
                CropImage.ActivityBuilder builder = CropImage.activity(Uri.fromFile(file));
                builder.setInitialCropWindowPaddingRatio(0F);
                builder.setGuidelines(CropImageView.Guidelines.ON);
                builder.setAspectRatio(wallpaperWidth, wallpaperHeight);
                builder.start(this);
            }

        } else if (requestCode == 203) {
            // Request code 203 is where the cropper started by builder.start(this) delivers its
            // result. The cropped file goes to the wallpaper fragment along with the same computed
            // width and height. If that fragment is no longer attached, the result is dropped.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                WallpaperSettingFragment fragment = (WallpaperSettingFragment) getSupportFragmentManager().findFragmentByTag("fragment_display_wallpaper_tag");
                if (fragment != null) {
                    fragment.saveWallpaper(this, resultUri.getPath(), wallpaperWidth, wallpaperHeight);
                }
            } else if (resultCode == 204) {
                Exception error = result.getError();
                // A crop error is only logged; the user stays on the wallpaper screen.
                Logger2.logError("DKM", error.getMessage());
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(getString(R.string.setting_extension_title_display));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment hears about the back press before the activity handles it.
                if (displayFragment != null) {
                    displayFragment.onBackPressed();
                }
                onBackPressed();
            }
        });


        // On a fresh start the fragment is created from the intent extras. After recreation the
        // FragmentManager has already restored it, so it is looked up by tag instead of adding a
        // second copy.
        if (savedInstanceState == null) {
            displayFragment = DisplaySettingFragment.newInstance(getIntent().getStringExtra("bundle_theme_id"), getIntent().getBooleanExtra("bundle_from_chat_room", false));
            getSupportFragmentManager().beginTransaction().add(R.id.frame_status, displayFragment, "fragment_display_tag").commit();
        } else {
            displayFragment = (DisplaySettingFragment) getSupportFragmentManager().findFragmentByTag("fragment_display_tag");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 matches the code given to PermissionDialogFragment in onCameraClick. Only one
        // permission is requested, so only the first result is checked. A grant continues with the
        // same capture sequence as the already-granted path, and a denial does nothing.
        if (requestCode == 1) {

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                GlobalMessenger.appVisible = false;
                AuthSession.getInstance(this).setLocked(false);
                AppUtil.captureImage(this, 1);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the wallpaper preview whenever the wallpaper fragment is showing, including on
        // return from the camera, gallery or cropper.
        WallpaperSettingFragment fragment = (WallpaperSettingFragment) getSupportFragmentManager().findFragmentByTag("fragment_display_wallpaper_tag");
        if (fragment != null) {
            fragment.updatePreview(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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

    public static void launchWithThemeId(Context context, String themeId) {
        // The chat-room flag defaults to false for this entry point; it reaches
        // DisplaySettingFragment through the "bundle_from_chat_room" extra.
        launchWithThemeIdAndSource(context, themeId, false);
    }

    public static void launchWithThemeIdAndSource(Context context, String themeId, boolean isFromChatRoom) {
        Bundle args = new Bundle();
        args.putString("bundle_theme_id", themeId);
        args.putBoolean("bundle_from_chat_room", isFromChatRoom);
        launch(context, args);
    }

    public static void launch(Context context, Bundle args) {
        Intent intent = new Intent(context, SettingExtensionDisplayActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    @Override
    public void openWallpaperSettings() {
        WallpaperSettingFragment fragment = WallpaperSettingFragment.newInstance(getIntent().getStringExtra("bundle_theme_id"));
        // replace plus addToBackStack means back returns to the display settings fragment. The tag
        // here is the one onResume and onActivityResult look up, and the theme id is read from the
        // intent again, not from the display fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_status, fragment, "fragment_display_wallpaper_tag").addToBackStack(null).commit();
    }

    @Override
    public void onCameraClick() {
        String[] permissionArr = new String[]{android.Manifest.permission.CAMERA};

        // If the camera permission is already granted, capture starts at once with code 1.
        // Otherwise a dialog carrying the same code is shown, and its outcome arrives in
        // onRequestPermissionsResult.
        if (PermissionUtils.isPermissionGranted(this, android.Manifest.permission.CAMERA)) {
            GlobalMessenger.appVisible = false;
            AuthSession.getInstance(this).setLocked(false);
            AppUtil.captureImage(this, 1);
        } else {
            PermissionDialogFragment dialog = PermissionDialogFragment.newInstance(PermissionUtils.getCameraPermissionMessage(this), 1, permissionArr);
            dialog.showDialog(getSupportFragmentManager());

        }
    }

    @Override
    public void onDialogResult(int requestCode, String[] permissions) {

    }

    @Override
    public void onGalleryClick() {
        // The gallery path has no runtime permission check here; it sets the same two flags as the
        // camera path before starting the pick with code 2.
        GlobalMessenger.appVisible = false;
        AuthSession.getInstance(this).setLocked(false);
        AppUtil.pickImage(this, 2);
    }
}
