/*
 * Resolves theme IDs to ThemeItemValue objects and caches each loaded theme by ID. When a
 * requested theme is missing or invalid, it falls back to the default theme. The wallpaper getters
 * go through that same lookup whenever a theme does not use its own background. The reset and save
 * methods change storage first and then evict the matching cache entries, so the next lookup
 * rebuilds them. Every storage call receives the subdirectory from getSubDirectorySDCard.
 */
package com.miraria.core.widget.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

public class ThemeController {
	/**
	 * Cache of resolved themes keyed by ID; a requested ID that fails to load is never stored
	 * here, only the default entry is.
	 */
	private HashMap<String, ThemeItemValue> themes = new HashMap<String, ThemeItemValue>();

	/**
	 * Protected, so instances come only from subclasses or classes in this package.
	 */
	protected ThemeController() {
	}
	
	public ThemeItemValue getChatThemeItemValue(Context context, String themeID) {
		ThemeItemValue itemValue = themes.get(themeID);
		// On a cache miss, storage is tried first, and the result is kept only if the theme exists
		// and is valid.
		if (itemValue == null) {
			
			String subDirectory = getSubDirectorySDCard(context);
			if (ThemeStorage.getInstance().themeExist(context, themeID, subDirectory)) {
				itemValue = new ThemeItemValue(context, themeID, subDirectory);
			}
			// A missing or invalid theme resolves to the default, so callers always get a non-null
			// value; the requested ID stays uncached, and storage is checked again on its next
			// lookup.
			if (itemValue == null|| !itemValue.isValidTheme()) {
				itemValue = themes.get(ThemeItem.THEME_ID_DEFAULT);
				if (itemValue == null) {
					itemValue = new ThemeItemValue(context, ThemeItem.THEME_ID_DEFAULT, subDirectory);
					// If the stored default is invalid too, the context-only constructor supplies
					// the value that gets cached under the default ID.
					itemValue = itemValue.isValidTheme() ? itemValue : new ThemeItemValue(context);
					themes.put(ThemeItem.THEME_ID_DEFAULT, itemValue);
				}
			} else {
				themes.put(themeID, itemValue);
			}
		}
		return itemValue;
	}
	
	/**
	 * Returns null here; every storage call in this class passes this value, so an override
	 * changes where themes are read and written.
	 */
	protected String getSubDirectorySDCard(Context context) {
		return null;
	}
	
	/**
 	* Returns the wallpaper background drawable at 40% of the given size,
 	* taken from the default theme unless the theme uses its own background.
 	*/
	public Drawable getWallpaperBackgroundDrawable(Context context, ThemeItemValue theme, int defaultWidth, int defaultHeight) {
		ThemeItemValue useTheme = null;
		// Scales to 40% with integer division, e.g. 1080 x 1920 becomes 432 x 768, and 1081 also
		// truncates to 432.
		int width = defaultWidth * 40 / 100;
		int height = defaultHeight * 40 / 100;
		
        // A theme without its own background borrows the default theme's wallpaper, resolved
        // through the cache.
        if (theme.isUseOwnBackground()) {
        	useTheme = theme;
        } else {
        	useTheme = getChatThemeItemValue(context, ThemeItem.THEME_ID_DEFAULT);
        }
		return useTheme.getWallpaperBackgroundDrawable(width, height, getSubDirectorySDCard(context));
	}
	
	public Drawable getWallpaperLandscapeBackgroundDrawable(Context context, ThemeItemValue theme, int defaultWidth, int defaultHeight) {
		ThemeItemValue useTheme = null;
		
		// Unlike the other two getters, the landscape getter uses the full requested size.
		int width = defaultWidth;
		int height = defaultHeight;
		
        if (theme.isUseOwnBackground()) {
        	useTheme = theme;
        } else {
        	useTheme = getChatThemeItemValue(context, ThemeItem.THEME_ID_DEFAULT);
        }
		return useTheme.getWallpaperLandscapeBackgroundDrawable(width, height, getSubDirectorySDCard(context));
	}
	
	public Drawable getWallpaperPortraitBackgroundDrawable(Context context, ThemeItemValue theme, int defaultWidth, int defaultHeight) {
		ThemeItemValue useTheme = null;
		
		int width = defaultWidth * 40 / 100;
		int height = defaultHeight * 40 / 100;
		
        if (theme.isUseOwnBackground()) {
        	useTheme = theme;
        } else {
        	useTheme = getChatThemeItemValue(context, ThemeItem.THEME_ID_DEFAULT);
        }
		return useTheme.getWallpaperPortraitBackgroundDrawable(width, height, getSubDirectorySDCard(context));
	}
	
	public void resetAllThemeToCurrentThemeDefault(Context context, boolean sdcard) {
		String subDirectory = getSubDirectorySDCard(context);
		// Passes an empty string when sdcard is true and the default ID otherwise; the whole cache
		// is cleared either way.
		ThemeStorage.getInstance().deleteAllThemeOnDisk(context, sdcard ? "" : ThemeItem.THEME_ID_DEFAULT, subDirectory);
		themes.clear();
	}
	
	public void resetThemeToCurrentThemeDefault(Context context, String themeID) {
		// The default theme is never deleted; a null ID is not equal to the default, so it goes on
		// to deletion.
		if (ThemeItem.THEME_ID_DEFAULT.equals(themeID)) {
			return;
		}
		String subDirectory = getSubDirectorySDCard(context);
		ThemeStorage.getInstance().deleteThemeOnDisk(context, themeID, subDirectory);
		themes.remove(themeID);
	}
	
	public void saveThemeToDisk(Context context, String themeID, ThemeItemValue itemValue) {
		itemValue.saveToDisk(themeID, getSubDirectorySDCard(context));
		// Drops the cached default and saved theme so the next lookup reloads them from disk.
		themes.remove(ThemeItem.THEME_ID_DEFAULT);
		themes.remove(themeID);
	}
	
	public void saveThemeToDisk(Context context, String themeID, ThemeItemValue itemValue, Bitmap backgroundImage, Bitmap backgroundImageLandScape) {
		// Same eviction as the overload above, with both bitmaps handed to saveToDisk.
		itemValue.saveToDisk(themeID, backgroundImage, backgroundImageLandScape, getSubDirectorySDCard(context));
		themes.remove(ThemeItem.THEME_ID_DEFAULT);
		themes.remove(themeID);
	}
}
