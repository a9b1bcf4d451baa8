/*
 * Stateless helpers for the chat popup: time text, pixel sizes, keyboard focus, video length,
 * blank-text checks and emoticon tabs. No state is kept between calls. Both emoticon methods read
 * the category list from EmojiInitializer and gate on the same "EMOTICON" support check from
 * SessionUtil, so a change to either source affects both together.
 */
package com.garteno.lib.widget.popupmenuchat;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.ArrayList;
import java.util.List;

import app.messenger.LinkItem;
import app.messenger.ParcelableTreeNode;

public class ChatUtils {
    /**
     * Splits a second count into hours, minutes and seconds. Hours appear only when non-zero and
     * are not padded, while minutes and seconds are padded to two digits: 3725 gives 1:02:05, 65
     * gives 01:05 and 36000 gives 10:00:00.
     */
    public static String formatDuration(long secondsTotal) {
        long hours = secondsTotal / 3600;
        long minutes = (secondsTotal % 3600) / 60;
        long seconds = secondsTotal % 60;
        return (
                (hours > 0 ? hours + ":" : "")
                        + ((minutes > 9) ? minutes + ":" : "0" + minutes + ":")
                        + ((seconds > 9) ? seconds : "0" + seconds));
    }

    /**
     * Scales dp by the display density from the context's resources and rounds to the nearest
     * pixel, so 16 dp at density 2.75 gives 44.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Focus is requested first because the input method opens for the focused view. SHOW_IMPLICIT
     * marks the request as not directly asked for by the user, so the system may decline to show
     * the keyboard.
     */
    public static void showKeyboard(Context context, View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        view.requestFocus();
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Hiding needs the window token of the focused view; when nothing has focus there is no token
     * and the call does nothing.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Reads the duration metadata in milliseconds and divides by 1000, truncating: 61500 ms gives
     * 61, and a clip under one second (e.g. 999 ms) reports 1 rather than 0. Any failure, such as
     * an unreadable path or a missing duration that makes parseLong throw, returns -1.
     */
    public static long getVideoDurationSeconds(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            mediaMetadataRetriever.setDataSource(path);
            long duration = Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000;
            if (duration == 0)
                duration = 1;
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } finally {
            // Runs whether or not reading succeeded; the retriever is null only when its
            // constructor threw.
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (Exception e) {
                    // newer platforms declare IOException on release; nothing is left to free
                }
            }
        }
    }

    /**
     * Returns true at the first character Character.isWhitespace rejects. An empty string gives
     * false, and a null string throws from toCharArray.
     */
    public static  boolean hasNonWhitespace(String s) {
        boolean b = false;
        char[] chars = s.toCharArray();
        for ( char c : chars) {
            if (!Character.isWhitespace(c)) {
                b = true;
                break;
            }
        }
        return b;
    }

    /**
     * With emoticon support, the first category key from EmojiInitializer is chosen, falling back
     * to "TAG_RECENT" when the list is empty. Without support, "TAG_EMOJ_UNICODE" is returned.
     */
    public static String getRecentEmoticonTag(Context context) {
        if (SessionUtil.hasSupportApi(context, "EMOTICON")) {
            List<ParcelableTreeNode> tags = EmojiInitializer.getInstance(context).getCategories();
            if (tags.size() > 0) {
                return tags.get(0).getKey();
            } else {
                return "TAG_RECENT";
            }
        } else {
            return "TAG_EMOJ_UNICODE";
        }
    }

    /**
     * Builds tabs in a fixed order. The Unicode emoji tab comes first when hasSticky is set. Then,
     * only with emoticon support, the Recent tab follows, then one tab per category in
     * EmojiInitializer's order.
     */
    public static List<LinkItem> getEmoticonTabs(Context context, boolean hasSticky) {
        List<ParcelableTreeNode> tags = EmojiInitializer.getInstance(context).getCategories();
        List<LinkItem> temp = new ArrayList<LinkItem>();
        if (hasSticky) {
            LinkItem emojiTitle = new LinkItem("TAG_EMOJ_UNICODE", "Emoji", R.drawable.kb_ic_unicode_emoji, R.drawable.kb_ic_unicode_emoji);
            emojiTitle.setEnabled(true);
            temp.add(emojiTitle);
        }
        if (SessionUtil.hasSupportApi(context, "EMOTICON")) {
            LinkItem emojiTitle2 = new LinkItem("TAG_RECENT", "Recent", R.drawable.kb_ic_recent_emoji, R.drawable.kb_ic_recent_emoji_active);
            emojiTitle2.setEnabled(true);
            temp.add(emojiTitle2);
            for (ParcelableTreeNode item : tags) {
                // Category tabs pass the node's url and description where the fixed tabs pass two
                // drawable ids.
                temp.add(new LinkItem(item.getKey(), item.getLabel(), item.getUrl(), item.getDescription()));
            }
        }
        return temp;
    }
}
