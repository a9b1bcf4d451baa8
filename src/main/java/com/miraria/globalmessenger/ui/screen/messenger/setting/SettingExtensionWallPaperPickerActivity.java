/*
 * Lets the user pick a bundled wallpaper for one chat theme. onCreate lists the asset folder's
 * file names and shows them in a grid whose adapter binds a thumbnail and a highlight for each
 * name. Every bind and tap reads the theme fresh from ChatThemeManager by themeId. A tap stores
 * the asset path, saves the theme to disk and rebinds all cells, so the highlight moves to the new
 * choice.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.ui.component.GridSpacingItemDecoration;
import com.miraria.lib.pjsipclient.util.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;

import app.messenger.ChatThemeManager;
import app.messenger.ConnectionAwareActivity;

/**
 * Grid of the wallpapers bundled with the app (assets under chat_themes/portrait); the tapped one
 * becomes the wallpaper of the chat theme named by "bundle_theme_id", the selected one is
 * highlighted. The screen works like the color picker beside it.
 */
public class SettingExtensionWallPaperPickerActivity extends ConnectionAwareActivity {

    /**
     * Null when the screen is launched without the extra; it is passed to ChatThemeManager as it
     * is.
     */
    private String themeId;

    public static void launchWithThemeId(Context context, String themeId) {
        Intent intent = new Intent(context, SettingExtensionWallPaperPickerActivity.class);
        intent.putExtra("bundle_theme_id", themeId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_color_picker);
        setTitle(getString(R.string.setting_extension_title_wallpaper));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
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

        themeId = getIntent().getStringExtra("bundle_theme_id");

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        // Five columns on tablets and three elsewhere. The same count goes to the spacing
        // decoration and the layout manager, so the gaps match the grid.
        int spanCount = DeviceUtils.isTabletScreen(this) ? 5 : 3;
        int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_view_space);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(spacingInPixels, spanCount));
        recyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        // listWallpapers always returns an array, so a failed listing just shows an empty grid.
        recyclerView.setAdapter(new WallpaperAdapter(this, themeId, listWallpapers(this)));
    }

    @Override
    protected void onConnected() {
    }

    private static String[] listWallpapers(Context context) {
        try {
            String[] names = context.getAssets().list(ThemeItemValue.THEME_WALLPAPER_FOLDER_PORTRAIT);
            // AssetManager.list may return null, which becomes an empty array here.
            return names != null ? names : new String[0];
        } catch (IOException e) {
            return new String[0];
        }
    }

    private static class WallpaperCellHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ViewGroup highlightView;

        WallpaperCellHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.imv_photo);
            highlightView = (ViewGroup) itemView.findViewById(R.id.vg_highlight);
        }
    }

    private static class WallpaperAdapter extends RecyclerView.Adapter<WallpaperCellHolder> {
        private final Context context;
        private final String themeId;
        private final String[] wallpapers;

        WallpaperAdapter(Context context, String themeId, String[] wallpapers) {
            this.context = context;
            this.themeId = themeId;
            this.wallpapers = wallpapers;
        }

        @Override
        public WallpaperCellHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.cell_extension_setting_image_item, parent, false);
            return new WallpaperCellHolder(itemView);
        }

        @Override
        public void onBindViewHolder(WallpaperCellHolder holder, int position) {
            final String name = wallpapers[position];
            holder.imageView.setImageBitmap(loadThumbnail(name));
            // Read on every bind, so the highlight follows what is stored on disk.
            ThemeItemValue value = ChatThemeManager.getInstance().getChatThemeItemValue(context, themeId);
            // A cell is highlighted only when the theme uses a bundled image and its stored path
            // equals this bare file name. A theme using any other background highlights nothing.
            boolean selected = value.isAssetBackground() && name.equals(value.getWallpaperAssetFilePath());
            holder.highlightView.setVisibility(selected ? View.VISIBLE : View.GONE);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The theme is reloaded at tap time instead of reusing the bound value, so the
                    // save starts from the latest stored theme.
                    ThemeItemValue current = ChatThemeManager.getInstance().getChatThemeItemValue(context, themeId);
                    current.setWallPaperAssetFilePath(name);
                    ChatThemeManager.getInstance().saveThemeToDisk(context, themeId, current);
                    // Rebinding every cell clears the old highlight and draws the new one.
                    notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return wallpapers.length;
        }

        /** A small copy of the bundled image, decoded at an eighth of its size. */
        private Bitmap loadThumbnail(String name) {
            InputStream in = null;
            try {
                in = context.getAssets().open(ThemeItemValue.THEME_WALLPAPER_FOLDER_PORTRAIT + "/" + name);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Each side is divided by 8, so a 1080x1920 image decodes to 135x240 and the grid
                // uses little memory.
                options.inSampleSize = 8;
                return BitmapFactory.decodeStream(in, null, options);
            } catch (IOException e) {
                // An unreadable asset gives null, and the cell then shows no image.
                return null;
            } finally {
                // The stream is closed in every case, including when opening or decoding fails.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
    }
}
