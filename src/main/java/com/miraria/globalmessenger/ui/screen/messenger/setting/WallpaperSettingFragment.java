/*
 * Lets the user choose the chat background for one theme, whose id is read from the arguments
 * under "bundle_theme_id". The color and wallpaper rows launch picker activities, the gallery row
 * forwards a popup choice to the host's GalleryCameraListener, and the apply button starts
 * ResetThemeTask. saveWallpaper starts SaveWallpaperTask for an image file. Both tasks show
 * loadingView while they run, then hide it and call updatePreview, which draws the theme's current
 * ChatThemeManager value into previewImage. onDetach cancels both tasks and clears the listener,
 * and updatePreview and the popup handler return early while the listener is null.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.miraria.bravotalk.R;
import com.miraria.core.util.BitmapUtils;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.ui.component.PreviewImageView;

import java.lang.ref.WeakReference;

import app.messenger.ChatThemeManager;
import app.messenger.WarningOverlayBase;

public class WallpaperSettingFragment extends WarningOverlayBase implements View.OnClickListener {

    /**
     * Every later lookup reads the theme id from this key. Callers of newInstance(Bundle) must
     * therefore pass a non-null bundle holding it, because onCreateView and onClick dereference
     * getArguments().
     */
    public static WallpaperSettingFragment newInstance(String themeId) {
        Bundle bundle = new Bundle();
        bundle.putString("bundle_theme_id", themeId);
        return newInstance(bundle);
    }

    public static WallpaperSettingFragment newInstance(Bundle args) {
        WallpaperSettingFragment fragment = new WallpaperSettingFragment();
        if (args != null) {
            fragment.setArguments(args);
        }
        return fragment;
    }

    private TextView colorText;
    private TextView wallpaperText;
    private TextView galleryText;
    private PreviewImageView previewImage;
    private Button applyButton;
    private ViewGroup loadingView;

    private GalleryCameraListener listener;

    private ResetThemeTask resetTask;
    private SaveWallpaperTask saveTask;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_setting_display_wallpaper, container, false);

        colorText = (TextView) root.findViewById(R.id.tv_color);
        wallpaperText = (TextView) root.findViewById(R.id.tv_wallpaper);
        galleryText = (TextView) root.findViewById(R.id.tv_choose_from_gallery);
        previewImage = (PreviewImageView) root.findViewById(R.id.imv_preview);
        applyButton = (Button) root.findViewById(R.id.bt_apply);

        loadingView = (ViewGroup) root.findViewById(R.id.vg_loading);
        // Returning true consumes every touch, so while the overlay is visible the rows and the
        // apply button behind it cannot be tapped.
        loadingView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // eat all the touch events
                return true;
            }
        });
        loadingView.setVisibility(View.GONE);

        colorText.setOnClickListener(this);
        wallpaperText.setOnClickListener(this);
        galleryText.setOnClickListener(this);
        applyButton.setOnClickListener(this);

        // The same "THEME_ID_DEFAULT" id makes ResetThemeTask reset all themes instead of one, and
        // the button label reflects which reset will run.
        if ("THEME_ID_DEFAULT".equals(getArguments().getString("bundle_theme_id"))) {
            applyButton.setText(R.string.setting_extension_title_display_reset_wallpaper_room);
        } else {
            applyButton.setText(R.string.setting_extension_title_display_reset_wallpaper_room_1);
        }

        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(R.string.setting_extension_title_wallpaper);
        // updatePreview needs the listener set in onAttach and the preview view set in
        // onCreateView, and both run before this callback.
        updatePreview(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (previewImage != null) {
            // This drops the preview's drawable when the fragment is destroyed. The null check
            // covers a fragment whose view was never created.
            previewImage.setImageDrawable(null);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener turns updatePreview and the gallery popup handler into no-ops
        // after detach.
        this.listener = null;

        if (resetTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so a task
            // cancelled here never touches the detached fragment's views.
            resetTask.cancel(true);
            resetTask = null;
        }

        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This throws ClassCastException when the host activity does not implement
        // GalleryCameraListener.
        listener = (GalleryCameraListener) activity;
    }

    @Override
    public void onClick(View v) {
        String themeId = getArguments().getString("bundle_theme_id");
        if (v.equals(colorText)) {
            SettingExtensionColorPickerActivity.launchWithThemeId(getActivity(), themeId);
        } else if (v.equals(wallpaperText)) {
            SettingExtensionWallPaperPickerActivity.launchWithThemeId(getActivity(), themeId);
        } else if (v.equals(galleryText)) {
            final PopupMenu popup = new PopupMenu(getActivity(), v);
            MenuInflater menuInflater = popup.getMenuInflater();
            menuInflater.inflate(R.menu.menu_gallery_camera, popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // After detach the click is still reported as handled, but nothing is
                    // forwarded.
                    if (listener == null) {
                        return true;
                    }
                    int itemId = item.getItemId();
                    if (itemId == R.id.menu_gallery) {
                        listener.onGalleryClick();
                    } else if (itemId == R.id.menu_camera) {
                        listener.onCameraClick();
                    }
                    return true;
                }
            });
            popup.show();
        } else if (v.equals(applyButton)) {
            // Cancelling the previous reset keeps it from running onPostExecute, so only the
            // newest task hides the overlay and refreshes the preview.
            if (resetTask != null) {
                resetTask.cancel(true);
            }
            resetTask = new ResetThemeTask(getActivity(), themeId, this);
            resetTask.execute();
        }
    }

    public void updatePreview(Activity activity) {
        if (listener == null) {
            return;
        }

        if (previewImage == null) {
            return;
        }

        String themeId = getArguments().getString("bundle_theme_id");

        // The display size is passed along so the wallpaper drawable is built for the full
        // portrait screen rather than the preview's own size.
        Point screenSize = HangulViewUtils.getDisplaySize(activity);
        ThemeItemValue value = ChatThemeManager.getInstance().getChatThemeItemValue(activity, themeId);
        // A solid-color theme is previewed as a ColorDrawable. Any other theme loads its wallpaper
        // image through ChatThemeManager.
        if (value.isBackgroundColor()) {
            previewImage.setImageDrawable(new ColorDrawable(value.getMainColorBackground()));
        } else {
            Drawable drawable = ChatThemeManager.getInstance().getWallpaperPortraitBackgroundDrawable(activity, value, screenSize.x, screenSize.y);
            previewImage.setImageDrawable(drawable);
        }
    }

    /**
     * width and height bound the image decode and also set the aspect ratio cropToSquare uses.
     * Starting a new save cancels any save still pending.
     */
    public void saveWallpaper(Activity activity, String filePath, int width, int height) {
        String themeId = getArguments().getString("bundle_theme_id");
        if (saveTask != null) {
            saveTask.cancel(true);
        }

        saveTask = new SaveWallpaperTask(activity, width, height, themeId, this, filePath);
        saveTask.execute();
    }

    /**
     * The task holds the context and fragment only through weak references, so it does not keep
     * them from being garbage-collected while it runs.
     */
    private static class ResetThemeTask extends AsyncTask<String,Void,Boolean> {
        private WeakReference<Context> contextRef;
        WeakReference<WallpaperSettingFragment> fragmentRef;

        String themeId;

        public ResetThemeTask(Context context, String themeId, WallpaperSettingFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
            this.contextRef = new WeakReference<>(context);
            this.themeId = themeId;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // If the context has already been collected, the task skips the reset and returns
            // false. onPostExecute ignores the result and still refreshes the preview.
            if (contextRef.get() == null) {
                return false;
            }
            if ("THEME_ID_DEFAULT".equals(themeId)) {
                ChatThemeManager.getInstance().resetAllThemeToCurrentThemeDefault(contextRef.get(), false);
            } else {
                ChatThemeManager.getInstance().resetThemeToCurrentThemeDefault(contextRef.get(), themeId);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            WallpaperSettingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                // onPreExecute runs on the UI thread before doInBackground, so the overlay is
                // visible before any reset work starts.
                fragment.loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            WallpaperSettingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.loadingView.setVisibility(View.GONE);
                // The preview is redrawn from ChatThemeManager so it shows the theme's state after
                // the reset.
                fragment.updatePreview(fragment.getActivity());
            }
        }
    }

    private static class SaveWallpaperTask extends AsyncTask<String,Void,Boolean> {
        private WeakReference<Context> contextRef;
        private WeakReference<WallpaperSettingFragment> fragmentRef;

        private String themeId;
        private String filePath;

        private int maxWidth;
        private int maxHeight;

        public SaveWallpaperTask(Context context, int maxWidth, int maxHeight, String themeId, WallpaperSettingFragment fragment, String filePath) {
            this.contextRef = new WeakReference<>(context);
            this.fragmentRef = new WeakReference<>(fragment);

            this.themeId = themeId;
            this.filePath = filePath;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // Without a live context the task returns false without decoding, and onPostExecute
            // then skips the toast because the context is gone.
            if (contextRef.get() == null) {
                return false;
            }

            try {
                // A null decode result falls through to the final return false, which leads to the
                // error toast.
                Bitmap fullscreenBitmap = BitmapUtils.decodeScaledRotatedFile(filePath, maxWidth, maxHeight);
                if (fullscreenBitmap != null) {
                    // A null crop, which happens for a landscape bitmap, also ends in false, and
                    // nothing is saved.
                    Bitmap croppedBitmap = cropToSquare(fullscreenBitmap, maxWidth, maxHeight);
                    if (croppedBitmap != null) {
                        ThemeItemValue value = ChatThemeManager.getInstance().getChatThemeItemValue(contextRef.get(), themeId);
                        // Both the full bitmap and the cropped band are passed to saveThemeToDisk
                        // along with the theme's current value.
                        ChatThemeManager.getInstance().saveThemeToDisk(contextRef.get(), themeId, value,
                                fullscreenBitmap, croppedBitmap);
                        return true;
                    }
                }
            } catch (Exception e) {
                // Any exception from decoding, cropping or saving is turned into false, which
                // leads to the error toast.
                return false;
            }


            return false;
        }

        @Override
        protected void onPreExecute() {
            WallpaperSettingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.loadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            WallpaperSettingFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.loadingView.setVisibility(View.GONE);
                fragment.updatePreview(fragment.getActivity());
            }
            // The error toast needs a live context, so a failure after the context is collected
            // stays silent.
            if (contextRef.get() != null) {
                if (!result) {
                    Toast.makeText(contextRef.get(), R.string.setting_extension_save_wallpaper_error, Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * This cuts a full-width band from the vertical center. Its height is the bitmap width
         * scaled by maxWidth/maxHeight, using integer arithmetic. For example, with 1080x1920
         * bounds and a 720x1280 bitmap, squareSize = 1080*720/1920 = 405 and the top is
         * (1280-405)/2 = 437, giving a 720x405 band. If maxWidth exceeds maxHeight the band can be
         * taller than the bitmap, and the IllegalArgumentException from createBitmap is caught in
         * doInBackground.
         */
        private static Bitmap cropToSquare(Bitmap bitmap, int maxWidth, int maxHeight) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            if (bitmapWidth <= bitmapHeight) {
                int squareSize = (maxWidth * bitmapWidth) / maxHeight;
                // Crop a full-width band from the vertical center of the bitmap
                return Bitmap.createBitmap(bitmap, 0, (bitmapHeight - squareSize) / 2, bitmapWidth, squareSize);
            }
            // Only portrait or square bitmaps get a band. A wider-than-tall image returns null,
            // and the save is reported as failed.
            return null;
        }
    }

    /**
     * The host activity implements this interface, and the gallery popup calls the method matching
     * the chosen menu item.
     */
    public interface GalleryCameraListener {
        void onGalleryClick();
        void onCameraClick();
    }
}
