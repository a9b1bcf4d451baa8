/*
 * Holds one theme's settings and converts them to and from JSON with Gson. All accessors are
 * package-private, so only this package reads or changes them.
 */
package com.miraria.core.widget.theme;

import android.text.TextUtils;

import com.google.gson.Gson;

public class ThemeItem {
	public static final String THEME_ID_DEFAULT = "THEME_ID_DEFAULT";
	
	public static final int TEXT_STYLE_SMALL = 3;
	public static final int TEXT_STYLE_MEDIUM = 4;
	public static final int TEXT_STYLE_LARGE = 5;
	public static final int TEXT_STYLE_VERY_LARGE = 6;
	
	public static final int WALLPAPER_STYLE_COLOR = 1;
	public static final int WALLPAPER_STYLE_IMAGE_ASSET = 2;
	public static final int WALLPAPER_STYLE_IMAGE_SD = 3;
	
	static final int INIT_MAIN_COLOR = -9999;
	
	private String themeID = THEME_ID_DEFAULT;
	private int textStyle = TEXT_STYLE_MEDIUM;
	private int wallpaperStyle = WALLPAPER_STYLE_COLOR;
	private String wallpaperFilePath = "";
	/**
	 * Starts at INIT_MAIN_COLOR until setMainColor runs or the JSON supplies a value.
	 */
	private int mainColor = INIT_MAIN_COLOR;
	private boolean useOwnBackground;
	
	ThemeItem() {
	}
	
	/**
	 * Gson builds the object through the no-argument constructor, so fields absent from the JSON
	 * keep the defaults above; null content yields null.
	 */
	static ThemeItem loadJsonContent(String content) {
		Gson gson = new Gson();
		return gson.fromJson(content, ThemeItem.class);
	}
	
	String getJsonContent() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
	int getMainColor() {
		return mainColor;
	}

	int getTextStyle() {
		return textStyle;
	}

	String getThemeID() {
		return themeID;
	}
	
	String getWallpaperFilePath() {
		return wallpaperFilePath;
	}
	
	int getWallpaperStyle() {
		return wallpaperStyle;
	}
	
	boolean isUseOwnBackground() {
		return useOwnBackground;
	}
	
	void setMainColor(int value) {
		mainColor = value;
	}
	
	void setTextStyle(int value) {
		textStyle = value;
	}
	
	void setThemeID(String value) {
		themeID = value;
	}
	
	void setUseOwnBackground(boolean value) {
		useOwnBackground = value;
	}
	
	boolean setWallpaperFilePath(String value) {
		// Returns true when the stored path was empty or differs, and false only for an equal
		// non-empty path; for example, "a" then "a" gives false, while "" then "" gives true.
		if (TextUtils.isEmpty(wallpaperFilePath) || !wallpaperFilePath.equals(value)) {
			wallpaperFilePath = value;
			return true;
		}
		return false;
	}
	
	void setWallpaperStyle(int value) {
		wallpaperStyle = value;
	}
}
