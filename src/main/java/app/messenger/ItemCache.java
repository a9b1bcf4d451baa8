/*
 * A process-wide map from an int id to a cached item. put and remove take the class lock, so two
 * writers never change the SparseArray at once.
 */
package app.messenger;

import android.util.SparseArray;

/**
 * Items kept in memory by id; ItemPresenceCheck looks them up here.
 */
final class ItemCache {
    static final SparseArray<Object> cache = new SparseArray<>();

    private ItemCache() {
    }

    static synchronized void put(int id, Object item) {
        cache.put(id, item);
    }

    static synchronized void remove(int id) {
        cache.remove(id);
    }
}
