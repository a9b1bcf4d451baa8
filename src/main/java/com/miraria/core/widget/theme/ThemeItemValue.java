/*
 * Wraps a ThemeItem record with Android resource lookups so chat screens can read and edit a
 * theme's background color, text size and wallpaper. An instance is built either from JSON that
 * ThemeStorage loads from disk or from a fresh ThemeItem. Setters change the shared themeItem in
 * memory, and only the package-private saveToDisk methods write it out. The wallpaper style picks
 * the image source: 1 is a plain color, 2 is an image from the APK assets under an orientation
 * folder, and 3 is JPEG files that ThemeStorage wrote and named after the theme ID. Bitmaps are
 * decoded twice, first for bounds only and then downsampled in RGB_565.
 */
package com.miraria.core.widget.theme;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;

import java.io.IOException;
import java.io.InputStream;

public class ThemeItemValue {
    protected Context mContext;
    /**
     * Null when the disk-loading constructor found no readable theme, and every getter except
     * isValidTheme dereferences it.
     */
    protected ThemeItem themeItem;

    /**
     * These asset folders are joined in front of the style 2 wallpaper path, and the landscape
     * constant is also compared by value to pick the '_land' file for style 3.
     */
    public static final String THEME_WALLPAPER_FOLDER_PORTRAIT = "chat_themes/portrait";
    public static final String THEME_WALLPAPER_FOLDER_LANDSCAPE = "chat_themes/landscape";

    /**
     * Reads the JSON file named id under the given data folder. The wrapped item is null when id
     * is empty or the file is missing or cannot be parsed, so check isValidTheme before using
     * other methods.
     */
    public ThemeItemValue(Context context, String id, String dataPath) {
        this(context, ThemeStorage.getInstance().loadThemeFromDisk(context, id, dataPath));
    }

    ThemeItemValue(Context context, ThemeItem themeItemValue) {
        mContext = context;
        this.themeItem = themeItemValue;
    }

    /**
     * Starts from a new ThemeItem with whatever defaults its constructor sets, for a theme that is
     * not yet on disk.
     */
    public ThemeItemValue(Context mContext) {
        this.mContext = mContext;
        this.themeItem = new ThemeItem();
    }

    /**
     * Returns null if the asset cannot be opened or decoded, and the stream is closed in every
     * case.
     */
    private static Bitmap bitmapFromAsset(Context context, String strName, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        InputStream istr = null;

        try {
            istr = context.getAssets().open(strName);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            // The first pass only fills outWidth and outHeight. The stream is then rewound so that
            // the second decode reads the image from its start.
            BitmapFactory.decodeStream(istr, null, options);
            try {
                istr.reset();
            } catch (IOException e1) {
                e1.printStackTrace();
            }

            options.inSampleSize = calculateInSampleSizeDocument(options, reqWidth, reqHeight);
            // Must be cleared after the sample size is set, or the second pass would again return
            // no pixels.
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeStream(istr, null, options);
        } catch (IOException e) {
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (Exception e1) {
                }
            }
        }

        return bitmap;
    }

    protected int getDefaultMainColor() {
        return ContextCompat.getColor( mContext, R.color.theme_color_default);
    }

    public int getEmojiAloneTextSize() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.text_size_very_large);
    }

    /**
     * A stored color of -9999 means unset, and then the theme_color_default resource is returned
     * instead. Subclasses can change that fallback by overriding getDefaultMainColor.
     */
    public int getMainColorBackground() {
        if (themeItem.getMainColor() == -9999) {
            return getDefaultMainColor();
        }
        return themeItem.getMainColor();
    }

    /**
     * Maps text styles 3 to 6 onto four dimension resources, smallest to largest. Any other value
     * falls back to text_size_small, the same size as style 4.
     */
    public int getMainTextSize() {
        if (themeItem.getTextStyle() == 3) {
            return mContext.getResources().getDimensionPixelSize( R.dimen.text_size_small_small);
        }
        if (themeItem.getTextStyle() == 4) {
            return mContext.getResources().getDimensionPixelSize( R.dimen.text_size_small);
        }
        if (themeItem.getTextStyle() == 5) {
            return mContext.getResources().getDimensionPixelSize( R.dimen.text_size_medium);
        }
        if (themeItem.getTextStyle() == 6) {
            return mContext.getResources().getDimensionPixelSize( R.dimen.text_size_large);
        }
        return mContext.getResources().getDimensionPixelSize( R.dimen.text_size_small);
    }

    public int getMainTextStyle() {
        return themeItem.getTextStyle();
    }

    public String getThemeID() {
        return themeItem.getThemeID();
    }

    public String getWallpaperAssetFilePath() {
        return themeItem.getWallpaperFilePath();
    }

    /**
     * Returns a power of two for inSampleSize, or 1 when neither dimension exceeds the request.
     * Example: a 2000x1000 image with a 500x500 request gives halves of 1000 and 500. The height
     * half reaches 500 at size 1, the width half still reaches 500 at size 2, and at size 4 both
     * fall below, so the image is decoded at 500x250.
     */
    private static int calculateInSampleSizeDocument(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        // Half of the image height and width
        int heightRatio;
        int widthRatio;
        // A requested size of zero or less places no limit on that dimension.
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            heightRatio = imageHeight / 2;
            widthRatio = imageWidth / 2;
            // Double the sample size until both halved dimensions fall below the requested size.
            while ((reqHeight > 0 && (heightRatio / sampleSize) >= reqHeight)
                    || (reqWidth > 0 && (widthRatio / sampleSize) >= reqWidth)) {
                sampleSize *= 2;
            }
            return sampleSize;
        }
        return sampleSize;
    }

    /**
     * Uses the same two-pass decode as bitmapFromAsset, but reads from a file path. Any exception
     * leaves the result null.
     */
    private static Bitmap bitmapFromFilePath(String filePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = calculateInSampleSizeDocument(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            bitmap = BitmapFactory.decodeFile(filePath, options);
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * mRef is one of the two asset folder constants and also serves as the orientation switch.
     * Every branch that cannot produce an image falls back to a ColorDrawable of the main color.
     */
    private Drawable getWallpaperBackgroundDrawable(int width, int height, String mRef, String dataFolder) {
        if (isAssetBackground()) {
            if (TextUtils.isEmpty(this.themeItem.getWallpaperFilePath())) {
                return new ColorDrawable(getMainColorBackground());
            }
            return new BitmapDrawable(mContext.getResources(), ThemeItemValue.bitmapFromAsset(mContext,
                    FileUtils.joinPaths(mRef, this.themeItem.getWallpaperFilePath()), width,
                    height));
        } else {
            // Style 1, and any style outside 1 to 3, ends here as a solid color.
            if (!isSDBackground()) {
                return new ColorDrawable(getMainColorBackground());
            }

            if (TextUtils.isEmpty(this.themeItem.getThemeID())) {
                return new ColorDrawable(getMainColorBackground());
            }

            // Style 3 files are named after the theme ID, and ThemeStorage adds '_land' for the
            // landscape copy.
            String wallFile = this.themeItem.getThemeID();
            Bitmap wallpaper = null;
            // Compared by value, so any folder string other than the landscape constant reads the
            // portrait file.
            if (mRef.equals(THEME_WALLPAPER_FOLDER_LANDSCAPE)) {
                wallpaper = ThemeItemValue.bitmapFromFilePath(ThemeStorage.getInstance()
                        .getFileLandscapePath(mContext, wallFile, dataFolder), width, height);
            } else {
                wallpaper = ThemeItemValue.bitmapFromFilePath(ThemeStorage.getInstance()
                        .getFilePortraitPath(mContext, wallFile, dataFolder), width, height);
            }

            if (wallpaper == null) {
                return new ColorDrawable(getMainColorBackground());
            }
            return new BitmapDrawable(mContext.getResources(), wallpaper);
        }
    }

    public Drawable getWallpaperLandscapeBackgroundDrawable(int width, int height, String dataFolder) {
        return getWallpaperBackgroundDrawable(width, height, THEME_WALLPAPER_FOLDER_LANDSCAPE, dataFolder);
    }

    public Drawable getWallpaperPortraitBackgroundDrawable(int width, int height, String dataFolder) {
        return getWallpaperBackgroundDrawable(width, height, THEME_WALLPAPER_FOLDER_PORTRAIT, dataFolder);
    }

    /**
     * The three style checks test one stored int, so at most one of them is true, and values
     * outside 1 to 3 make all three false.
     */
    public boolean isAssetBackground() {
        return this.themeItem.getWallpaperStyle() == 2;
    }

    public boolean isBackgroundColor() {
        return this.themeItem.getWallpaperStyle() == 1;
    }

    public boolean isSDBackground() {
        return this.themeItem.getWallpaperStyle() == 3;
    }

    public boolean isUseOwnBackground() {
        return this.themeItem.isUseOwnBackground();
    }

    public boolean isValidTheme() {
        return this.themeItem != null;
    }

    /**
     * Saves only the JSON, not wallpaper images. The ID is set before saving because ThemeStorage
     * uses it as the file name, and the default ID is stored with its own-background flag cleared.
     */
    void saveToDisk(String ID, String dataFolder) {
        if (ID.equals("THEME_ID_DEFAULT")) {
            this.themeItem.setUseOwnBackground(false);
        }
        this.themeItem.setThemeID(ID);
        ThemeStorage.getInstance().saveThemeToDisk(mContext, this.themeItem, dataFolder);
    }

    /**
     * Switching to a plain color sets style 1 and empties the asset path, so that later asset
     * checks and loads do not pick up the old image.
     */
    public void setMainColorBackground(int color) {
        this.themeItem.setUseOwnBackground(true);
        this.themeItem.setWallpaperStyle(1);
        this.themeItem.setWallpaperFilePath("");
        this.themeItem.setMainColor(color);
    }

    public void setMainTextStyle(int style) {
        this.themeItem.setTextStyle(style);
    }

    /**
     * The current main color is kept, and it still serves as the fallback when this path is empty.
     */
    public void setWallPaperAssetFilePath(String path) {
        this.themeItem.setUseOwnBackground(true);
        this.themeItem.setWallpaperStyle(2);
        this.themeItem.setWallpaperFilePath(path);
    }

    /**
     * Writes both wallpaper JPEGs before the JSON, with the ID as the file name for all three.
     * ThemeStorage ignores a bitmap that fails to write, so the JSON is saved either way.
     */
    void saveToDisk(String ID, Bitmap portrait, Bitmap landscape, String dataFolder) {
        this.themeItem.setThemeID(ID);
        if (ID.equals("THEME_ID_DEFAULT")) {
            this.themeItem.setUseOwnBackground(false);
        } else {
            this.themeItem.setUseOwnBackground(true);
        }
        this.themeItem.setWallpaperStyle(3);
        ThemeStorage.getInstance().saveWallpaperToPath(mContext, ID, portrait, landscape, dataFolder);
        ThemeStorage.getInstance().saveThemeToDisk(mContext, this.themeItem, dataFolder);
    }

    /**
     * Chooses by the current resource configuration, and any orientation other than portrait uses
     * the landscape images.
     */
    public Drawable getWallpaperBackgroundDrawable(int width, int height, String dataFolder) {
        if(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            return getWallpaperPortraitBackgroundDrawable(width, height, dataFolder);
        } else {
            return getWallpaperLandscapeBackgroundDrawable(width, height, dataFolder);
        }
    }
}
