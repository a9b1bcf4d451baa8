/*
 * A stateless singleton ItemChecker. It reports an item as cached when ItemCache.cache holds a
 * non-null value for its int key.
 */
package app.messenger;

final class ItemPresenceCheck implements ItemChecker {
    static final ItemChecker INSTANCE = new ItemPresenceCheck();

    private ItemPresenceCheck() {
    }

    @Override
    public final boolean isCached(int i) {
        return ItemCache.cache.get(i) != null;
    }
}
