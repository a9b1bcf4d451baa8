/*
 * Immutable cache key pairing a string with a disk-cache flag. Two keys are equal only when both
 * the string (null allowed) and the flag match, so one string with different flags gives separate
 * entries.
 */
package app.messenger;

class CacheKey {
    public final String key;
    public final boolean useDiskCache;

    CacheKey(String key, boolean useDiskCache) {
        this.key = key;
        this.useDiskCache = useDiskCache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so a subclass instance never equals a CacheKey.
        if (o == null || CacheKey.class != o.getClass()) return false;

        CacheKey cacheKey = (CacheKey) o;

        if (useDiskCache != cacheKey.useDiskCache) return false;
        return key != null ? key.equals(cacheKey.key) : cacheKey.key == null;
    }

    @Override
    public int hashCode() {
        int result = key != null ? key.hashCode() : 0;
        result = 31 * result + (useDiskCache ? 1 : 0);
        return result;
    }
}
