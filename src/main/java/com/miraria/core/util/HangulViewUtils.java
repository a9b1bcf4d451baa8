/*
 * Static helpers that resolve theme attributes, adjust the status bar, report display and device
 * details, and convert text. Search keys come from toInitialJamos, which maps each precomposed
 * Hangul syllable to its leading consonant using the standard Unicode syllable layout. HTML is
 * read through Html.fromHtml and written through TextUtils.htmlEncode, and Base64 text is decoded
 * with bad input returned as null.
 */
package com.miraria.core.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * View and text helpers: theme attribute lookup, status bar colour and padding, display size,
 * Hangul initial-consonant (chosung) keys for search, simple HTML/text conversion and Base64
 * payload decoding.
 */
public final class HangulViewUtils {

    /**
     * First and last precomposed Hangul syllables in Unicode; characters outside this range are
     * copied unchanged.
     */
    private static final char HANGUL_FIRST = 0xAC00;
    private static final char HANGUL_LAST = 0xD7A3;
    /**
     * The 19 leading consonants in Unicode syllable order, indexed by the syllable offset divided
     * by 588.
     */
    private static final char[] CHOSUNG = {
            'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ', 'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ'};

    private HangulViewUtils() {
    }

    // ---- theme ----

    /** The drawable a theme attribute points at, or null when the theme does not set it. */
    public static Drawable getThemeDrawable(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows attribute references to the final value; resourceId 0 means the
        // attribute holds an inline value such as a raw colour, which has no drawable to load.
        if (context == null || !context.getTheme().resolveAttribute(attr, value, true) || value.resourceId == 0) {
            return null;
        }
        return ContextCompat.getDrawable(context, value.resourceId);
    }

    public static Drawable getThemedDrawable(Context context, int attr) {
        return getThemeDrawable(context, attr);
    }

    public static Drawable getThemeIcon(Context context, int attr) {
        return getThemeDrawable(context, attr);
    }

    public static Drawable getThemedIcon(Context context, int attr) {
        return getThemeDrawable(context, attr);
    }

    public static Drawable getDrawableFromAttr(Context context, int attr) {
        return getThemeDrawable(context, attr);
    }

    /**
     * A theme attribute's value: the colour itself for a colour attribute, otherwise the resource
     * id it refers to (0 when unset).
     */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context == null || !context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        // Colour literals carry the ARGB value in data; anything else, such as a colour state
        // list, returns its resource id, so callers get two kinds of int from one method.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId;
    }

    // ---- window ----

    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return;
        Window window = activity.getWindow();
        // setStatusBarColor takes effect only while the window draws system bar backgrounds, so
        // the flag is added first.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    /** Pads a view's top by the status bar height, for layouts drawn behind the status bar. */
    public static void applyStatusBarPadding(Activity activity, View view) {
        if (activity == null || view == null) return;
        // Looks up the platform's status_bar_height dimension by name; if it is missing the height
        // is 0 and the padding is unchanged.
        int id = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        int height = id > 0 ? activity.getResources().getDimensionPixelSize(id) : 0;
        // Adds to the current top padding, so each call shifts the content down again.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop() + height, view.getPaddingRight(), view.getPaddingBottom());
    }

    public static Point getDisplaySize(Context context) {
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        // Avoids repeating the maker: manufacturer "Maker" with model "Maker X1" gives "Maker X1",
        // and with model "X1" gives "Maker X1"; the prefix test is case-sensitive.
        return model.startsWith(manufacturer) ? model : (manufacturer + " " + model).trim();
    }

    // ---- Hangul ----

    /** Each Hangul syllable becomes its initial consonant; other characters stay as they are. */
    public static String toInitialJamos(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= HANGUL_FIRST && c <= HANGUL_LAST) {
                // Unicode composes each syllable as (initial*21 + medial)*28 + final from 0xAC00,
                // so dividing the offset by 588 gives the initial: '한' is 0xD55C, offset 10588,
                // 10588/588 = 18, and CHOSUNG[18] is 'ㅎ'.
                sb.append(CHOSUNG[(c - HANGUL_FIRST) / (21 * 28)]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String getChosung(String text) {
        return toInitialJamos(text);
    }

    // ---- HTML ----

    public static String stripHtml(String html) {
        if (TextUtils.isEmpty(html)) return "";
        // Markup is parsed into spanned text and flattened; trim drops the whitespace left around
        // block elements.
        return Html.fromHtml(html).toString().trim();
    }

    public static String htmlToPlainText(String html) {
        return stripHtml(html);
    }

    /** Plain text as HTML: markup characters escaped and line breaks as {@code <br>}. */
    public static String toHtml(String text) {
        if (text == null) return "";
        // Escapes markup characters before adding tags, so "a<b\nc" becomes "a&lt;b<br>c"; \r\n is
        // replaced before \n so that a CRLF gives one break and no stray \r.
        return TextUtils.htmlEncode(text).replace("\r\n", "<br>").replace("\n", "<br>");
    }

    // ---- Base64 payloads ----

    public static byte[] decodeBytes(String base64) {
        if (TextUtils.isEmpty(base64)) return null;
        try {
            // Malformed input makes Base64.decode throw IllegalArgumentException, which is
            // reported as null, the same as empty input.
            return Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static byte[] decodeBytes(byte[] base64) {
        return base64 == null ? null : decodeBytes(new String(base64));
    }

    public static byte[] toBytes(String base64) {
        return decodeBytes(base64);
    }

    public static byte[] toBytes(byte[] base64) {
        return decodeBytes(base64);
    }

    public static byte[] decodeToBytes(String base64) {
        return decodeBytes(base64);
    }

    public static byte[] toThumbnailBytes(String base64) {
        return decodeBytes(base64);
    }

    public static byte[] decodeThumbnail(String base64) {
        return decodeBytes(base64);
    }

    public static byte[] decodeBase64(String base64) {
        return decodeBytes(base64);
    }
}
