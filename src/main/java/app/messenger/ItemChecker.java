/*
 * Looks an item up by its integer id; true means the cache holds it.
 */
package app.messenger;

/**
 * Tells whether an item, by its id, is held in a cache.
 */
interface ItemChecker {
    boolean isCached(int id);
}
