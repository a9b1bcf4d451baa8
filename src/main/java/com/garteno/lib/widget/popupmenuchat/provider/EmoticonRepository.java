/*
 * Stores and reads emoticon records through the content resolver, so the real work happens in the
 * content provider that serves EmoticonItem.EMOTICON_URI. addEmoticon inserts one item's content
 * values, and loadEmoticons requests every row with the GET_ALL_EMOTICON flag and turns the cursor
 * into at most five distinct EmoticonItem objects.
 */
package com.garteno.lib.widget.popupmenuchat.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garteno.lib.widget.popupmenuchat.emoj.IEmoj;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.messenger.EmoticonItem;

public class EmoticonRepository {
    private static EmoticonRepository instance;

    private EmoticonRepository() {
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards. The class
     * keeps no other state.
     */
    public static EmoticonRepository getInstance() {
        if (instance == null) {
            instance = new EmoticonRepository();
        }
        return instance;
    }

    /**
     * Only EmoticonItem instances are written. Any other IEmoj, including null, is skipped
     * silently. The row is built from the item's toContentValues().
     */
    public void addEmoticon(Context context, IEmoj emoticonItem) {
        if (emoticonItem instanceof EmoticonItem) {
            EmoticonItem item = (EmoticonItem) emoticonItem;
            context.getContentResolver().insert(EmoticonItem.EMOTICON_URI, item.toContentValues());
        }
    }

    /**
     * Returns null rather than an empty list when the resolver gives no cursor or no rows, so
     * callers must check for null. Otherwise the list holds up to five items in the cursor's row
     * order.
     */
    public List<EmoticonItem> loadEmoticons(Context context) {
        new Vector<>();
        List<EmoticonItem> results = null;
        Cursor cursor = null;
        try {
            Uri uri = EmoticonItem.EMOTICON_URI.buildUpon().appendQueryParameter("GET_ALL_EMOTICON", "true").build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The list is created only once a first row exists. The loop stops when the cursor
                // runs out or five distinct items are held. For example, rows A, A, B, C, D, E, F
                // yield A, B, C, D, E.
                results = new ArrayList<>();
                do {
                    EmoticonItem item = new EmoticonItem();
                    // These column names must match the columns of the provider's emoticon table.
                    item.setEmojiName(cursor.getString(cursor.getColumnIndex("emojiName")));
                    item.setEmojiFilePath(cursor.getString(cursor.getColumnIndex("emojiFilePath")));
                    item.setEmojiKeyboard(cursor.getString(cursor.getColumnIndex("emojiKeyboard")));
                    item.setEmojiTooltip(cursor.getString(cursor.getColumnIndex("emojiTooltip")));
                    if (!results.contains(item)) {
                        /*不包含的话去重直接添加*/
                        results.add(item);
                    }
                } while (cursor.moveToNext() && results.size() < 5);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }
}
