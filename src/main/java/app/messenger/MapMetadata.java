/*
 * Empty final generic type with parameters K and V and no members.
 */
package app.messenger;

public final class MapMetadata<K, V> {}
