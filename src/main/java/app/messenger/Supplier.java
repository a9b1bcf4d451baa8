/*
 * A generic source that returns a value of type T on each call.
 */
package app.messenger;

public interface Supplier<T> {
    T get();
}
