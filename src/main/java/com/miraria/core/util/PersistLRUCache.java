/*
 * Builds the LRU bound on LinkedHashMap: access order keeps the least recently used entry first,
 * and removeEldestEntry drops it after each put.
 */
package com.miraria.core.util;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A least-recently-used map of at most maxSize entries that can be written to a file with
 * Java serialization (see FileStorage). get and put count as use; past maxSize the entry used
 * longest ago is dropped.
 */
public class PersistLRUCache<K, V> extends LinkedHashMap<K, V> implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int maxSize;

    public PersistLRUCache(int maxSize) {
        // true selects access order; 16 and 0.75 are the usual initial capacity and load factor.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    @Override
    public synchronized V get(Object key) {
        return super.get(key);
    }

    @Override
    public synchronized V put(K key, V value) {
        return super.put(key, value);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        // Example with maxSize 2: put a, put b, get a, put c drops b. A maxSize of 0 drops each
        // entry right after it is put.
        return size() > maxSize;
    }
}
