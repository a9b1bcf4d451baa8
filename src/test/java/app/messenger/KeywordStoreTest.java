/*
 * Checks the rules of the keyword store: saving by key replaces an entry, entries with no key are
 * not kept, and a saved list replaces the whole store. Results are compared as one string built by
 * `keywords`, so both content and order of `loadKeywords` are asserted.
 */
package app.messenger;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.miraria.globalmessenger.provider.KeywordEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * settings: the rules of the push keyword store (KeywordStore over PushKeywordProvider) that the
 * keyword screen rests on; the job itself runs from the start in SettingsTest.
 */
@RunWith(RobolectricTestRunner.class)
public class KeywordStoreTest {

    /**
     * Joins entries as "key=word" separated by spaces and trims the last space; an empty list
     * gives an empty string.
     */
    private static String keywords(List<KeywordEntry> list) {
        StringBuilder sb = new StringBuilder();
        for (KeywordEntry e : list) sb.append(e.getKeyId()).append('=').append(e.getKeyword()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void addListAndDeleteKeywords() {
        Context ctx = RuntimeEnvironment.getApplication();
        KeywordStore store = KeywordStore.getInstance();
        // The first entry carries a third field and the second does not; both must load back by
        // key and keyword alone.
        store.saveKeyword(ctx, new KeywordEntry("k1", "fire", "c1"));
        store.saveKeyword(ctx, new KeywordEntry("k2", "alarm"));
        assertEquals("k1=fire k2=alarm", keywords(store.loadKeywords(ctx)));

        store.deleteKeyword(ctx, "k1");
        assertEquals("k2=alarm", keywords(store.loadKeywords(ctx)));
    }

    @Test
    public void savingKeepsOneRowPerKeyAndAListReplacesAll() {
        Context ctx = RuntimeEnvironment.getApplication();
        KeywordStore store = KeywordStore.getInstance();
        store.saveKeyword(ctx, new KeywordEntry("k1", "fire"));
        // Saving under k1 again replaces "fire" with "smoke" rather than adding a row, and the
        // entry with an empty key is not stored.
        store.saveKeyword(ctx, new KeywordEntry("k1", "smoke"));
        store.saveKeyword(ctx, new KeywordEntry("", "nokey"));
        assertEquals("k1=smoke", keywords(store.loadKeywords(ctx)));

        // The list holds a null key and k3 twice; the later k3 ("d") must win, the null-key entry
        // must vanish, and k1 from before must be gone.
        store.saveKeywords(ctx, Arrays.asList(new KeywordEntry("k3", "a"), new KeywordEntry(null, "b"),
                new KeywordEntry("k4", "c"), new KeywordEntry("k3", "d")));
        assertEquals("k3=d k4=c", keywords(store.loadKeywords(ctx)));

        // An empty list clears the store rather than leaving it untouched.
        store.saveKeywords(ctx, new ArrayList<KeywordEntry>());
        assertEquals(0, store.loadKeywords(ctx).size());
    }
}
