/*
 * Declares a generic no-argument supplier whose get returns a V.
 */
package app.messenger;

public interface ValueSupplier<V> {
  V get();
}
