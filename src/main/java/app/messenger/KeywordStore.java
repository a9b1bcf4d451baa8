/*
 * Reads and writes push keywords through the push-keyword content provider. Each operation sets a
 * different query flag on the same content URI to pick the provider's action. A single lazily
 * created instance is handed out by getInstance.
 */
package app.messenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miraria.globalmessenger.provider.KeywordEntry;
import com.miraria.globalmessenger.provider.PushKeywordProvider;

import java.util.ArrayList;
import java.util.List;

public class KeywordStore {

    private static KeywordStore storage;

    private KeywordStore() {
    }

    public static KeywordStore getInstance() {
        // The instance is made on the first call and reused after that.
        if (storage == null) {
            storage = new KeywordStore();
        }
        return storage;
    }

    public ArrayList<KeywordEntry> loadKeywords(Context context) {
        ArrayList<KeywordEntry> keywordEntries = new ArrayList<>();
        Cursor cursor = null;
        try {
            Uri uri = PushKeywordProvider.CONTENT_URI.buildUpon()
                    .appendQueryParameter("QUERY_PUSH_KEYWORD_LIST", "true")
                    .build();
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            // A null or empty cursor yields an empty list. Otherwise, each row becomes one
            // KeywordEntry, in cursor order.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    keywordEntries.add(new com.miraria.globalmessenger.provider.KeywordEntry(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            // The cursor is closed even if building an entry throws, and the exception still
            // propagates to the caller.
            if (cursor != null) {
                cursor.close();
            }
        }
        return keywordEntries;
    }

    public void deleteKeyword(Context context, String keywordId) {
        // The keyword ID travels as a query parameter rather than a selection argument, so the
        // provider resolves which row to delete.
        Uri uri = PushKeywordProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("DELETE_KEYWORD_BY_KEY_ID", "true")
                .appendQueryParameter("EXTRA_KEY_ID", keywordId)
                .build();
        context.getContentResolver().delete(uri, null, null);
    }

    public void saveKeyword(Context context, com.miraria.globalmessenger.provider.KeywordEntry keyword) {
        Uri uri = PushKeywordProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("INSERT_OR_UPDATE_A_PUSH_KEYWORD", "true")
                .build();
        // One insert call serves both new and existing keywords, because the URI flag asks the
        // provider to insert or update.
        context.getContentResolver().insert(uri, keyword.toContentValues());
    }

    public void saveKeywords(Context context, List<com.miraria.globalmessenger.provider.KeywordEntry> keywords) {
        Uri uri = PushKeywordProvider.CONTENT_URI.buildUpon()
                .appendQueryParameter("INSERT_OR_UPDATE_MULTIPLE_PUSH_KEYWORD", "true")
                .build();
        // Entries are converted in list order and sent in a single bulkInsert. An empty list sends
        // an empty array.
        ContentValues[] values = new ContentValues[keywords.size()];
        for (int i = 0; i < keywords.size(); i++) {
            values[i] = keywords.get(i).toContentValues();
        }
        context.getContentResolver().bulkInsert(uri, values);
    }
}
