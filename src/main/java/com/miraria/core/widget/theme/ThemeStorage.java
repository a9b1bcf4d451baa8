/*
 * Lays out and manages theme files inside the app's private data directory, optionally under a
 * subfolder that the caller supplies. Theme settings are JSON files in chat_themes named by theme
 * ID, and wallpapers are JPEGs in chat_local_themes named by the ID, with the landscape copy
 * suffixed '_land'. ThemeItemValue uses the shared instance to load, save and locate these files.
 * Each method rebuilds the same dataDir, dataFolder and subdirectory path before touching disk.
 * Bitmap write failures and theme load failures are caught and reported only as a silent no-op or
 * null.
 */
package com.miraria.core.widget.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.miraria.core.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public final class ThemeStorage {
    private static final String DIR_THEME = "chat_themes";
    private static final String DIR_WALLPAPER = "chat_local_themes";
    private static final String PREFIX_LANDSCAPE = "_land";

    /**
     * Created on the first getInstance call and then reused. It holds no other state.
     */
    private static ThemeStorage instance;

    private ThemeStorage() {
    }

    /**
     * Example: 'abc' becomes 'abc_land'. Locale.ENGLISH keeps the result independent of the device
     * locale.
     */
    private String generateLandscape(String filename) {
        return String.format(Locale.ENGLISH, "%s%s", filename, PREFIX_LANDSCAPE);
    }

    /**
     * Builds dataDir, then dataFolder if it is non-empty, then chat_local_themes, then name. An
     * empty dataFolder skips that level.
     */
    private String getFileFromPath(Context context, String name, String dataFolder) {
        String range = context.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(dataFolder)) {
            range = FileUtils.joinPaths(range, dataFolder);
        }
        range = FileUtils.joinPaths(range, DIR_WALLPAPER);
        return new File(range, name).getAbsolutePath();
    }

    /**
     * Returns null rather than an empty array when listing fails.
     */
    public static String[] getFilesFromAssetPath(Context context, String path) {
        try {
            return context.getResources().getAssets().list(path);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static ThemeStorage getInstance() {
        if (instance == null) {
            instance = new ThemeStorage();
        }
        return instance;
    }

    /**
     * Writes the bitmap as JPEG at quality 100. If the file cannot be opened, nothing is written
     * and the caller is not told.
     */
    private void saveBitmapToPath(File parent, Bitmap bmp ) {
        FileOutputStream fos = null;
        try {
            try {
                fos = new FileOutputStream(parent);
            } catch (IOException e) {
                return;
            }
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
        } finally {
            if (fos != null)
                try {
                    fos.close();
                } catch (Exception e1) {
                }
        }
    }

    /**
     * Keeps only the files that belong to ID and deletes everything else in both folders. An empty
     * or null ID deletes every file, and only direct children are touched.
     */
    void deleteAllThemeOnDisk(Context context, String ID, String dataFolder) {
        String dir = context.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(dataFolder)) {
            dir = FileUtils.joinPaths(dir, dataFolder);
        }
        dir = FileUtils.joinPaths(dir, DIR_THEME);
        File dirFile = new File(dir);

        if (dirFile.exists()) {
            for (File file : dirFile.listFiles()) {
                if (TextUtils.isEmpty(ID)) {
                    file.delete();
                } else if (file.getName().equals(ID) == false) {
                    file.delete();
                }
            }
        }

        dir = context.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(dataFolder)) {
            dir = FileUtils.joinPaths(dir, dataFolder);
        }
        dir = FileUtils.joinPaths(dir, DIR_WALLPAPER);
        dirFile = new File(dir);

        if (dirFile.exists()) {
            for (File file : dirFile.listFiles()) {
                if (TextUtils.isEmpty(ID)) {
                    file.delete();
                } else if (file.getName().equals(generateLandscape(ID)) == false) {
                    if (file.getName().equals(ID) == false) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Removes the theme JSON and both wallpaper files for ID, and skips any that are absent.
     */
    void deleteThemeOnDisk(Context context, String ID, String dataFolder) {
        String dir = context.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(dataFolder)) {
            dir = FileUtils.joinPaths(dir, dataFolder);
        }
        dir = FileUtils.joinPaths(dir, DIR_THEME);
        File file = new File(dir, ID);
        if (file.exists()) {
            file.delete();
        }


        dir = context.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(dataFolder)) {
            dir = FileUtils.joinPaths(dir, dataFolder);
        }
        dir = FileUtils.joinPaths(dir, DIR_WALLPAPER);
        file = new File(dir, ID);

        if (file.exists()) {
            file.delete();
        }

        file = new File(dir, generateLandscape(ID));

        if (file.exists()) {
            file.delete();
        }
    }

    String getFileLandscapePath(Context context, String id, String dataFolder) {
        return getFileFromPath(context, generateLandscape(id), dataFolder);
    }

    String getFilePortraitPath(Context context, String id, String dataFolder) {
        return getFileFromPath(context, id, dataFolder);
    }

    /**
     * True only when both orientation files exist. One without the other counts as no wallpaper.
     */
    boolean hasAlreadyWallpaper(Context context, String id, String dataFolder) {
        File f1 = new File(getFilePortraitPath(context, id, dataFolder));
        File f2 = new File(getFileLandscapePath(context, id, dataFolder));
        if (f1.exists() && f2.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Creates the theme folder if it is missing, even when the file itself is absent. An empty id,
     * or a file that is missing, unreadable or unparsable, returns null.
     */
    ThemeItem loadThemeFromDisk(Context context, String id, String dataFolder) {
        if (!TextUtils.isEmpty(id)) {
            String path = context.getApplicationInfo().dataDir;
            if (!TextUtils.isEmpty(dataFolder)) {
                path = FileUtils.joinPaths(path, dataFolder);
            }
            path = FileUtils.joinPaths(path, DIR_THEME);

            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }

            file = new File(path, id);
            try {
                return ThemeItem.loadJsonContent(FileUtils.readTextFile(file.getAbsolutePath()));
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * The file name is the theme's ID, so the ID must be set before this is called.
     */
    void saveThemeToDisk(Context context, ThemeItem theme, String dataFolder) {
        String path = context.getApplicationInfo().dataDir;

        if (!TextUtils.isEmpty(dataFolder)) {
            path = FileUtils.joinPaths(path, dataFolder);
        }
        path = FileUtils.joinPaths(path, DIR_THEME);
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
        FileUtils.writeBytes(new File(path, theme.getThemeID()), theme.getJsonContent().getBytes());
    }

    /**
     * Makes sure the wallpaper folder exists, then writes the portrait image under name and the
     * landscape image under name plus '_land'. These match the paths that getFilePortraitPath and
     * getFileLandscapePath return.
     */
    void saveWallpaperToPath(Context context, String name, Bitmap portrait, Bitmap landscape, String dataFolder) {
        String range = context.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(dataFolder)) {
            range = FileUtils.joinPaths(range, dataFolder);
        }
        range = FileUtils.joinPaths(range, DIR_WALLPAPER);
        File dic = new File(range);
        if (!dic.exists()) {
            dic.mkdirs();
        }
        saveBitmapToPath(new File(range, name), portrait);
        saveBitmapToPath(new File(range, generateLandscape(name)), landscape);
    }

    /**
     * Checks only the JSON file, not the wallpapers.
     */
    boolean themeExist(Context context, String id, String dataFolder) {
        if (TextUtils.isEmpty(id))
            return false;
        String path = context.getApplicationInfo().dataDir;
        if (!TextUtils.isEmpty(dataFolder)) {
            path = FileUtils.joinPaths(path, dataFolder);
        }
        path = FileUtils.joinPaths(path, DIR_THEME);
        return new File(path, id).exists();
    }
}
