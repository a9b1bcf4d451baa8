/*
 * Supplier that calls its delegate at most once and caches the result, using double-checked
 * locking.
 */
package app.messenger;

import com.bumptech.glide.util.Preconditions;

final class MemoizedSupplier2<T> implements Supplier<T> {
    private volatile Supplier<T> delegate;
    /**
     * Volatile and set after value, so any thread that sees true also sees the cached value.
     */
    private volatile boolean initialized;
    private T value;

    MemoizedSupplier2(Supplier<T> delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate = delegate;
    }

    public final T get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    T t = delegate.get();
                    value = t;
                    initialized = true;
                    // Dropping the delegate frees it and tells toString that a value exists; a
                    // null result is cached like any other.
                    delegate = null;
                    return t;
                }
            }
        }
        return value;
    }

    /**
     * Shows the delegate before the first get and the returned value after it.
     */
    public final String toString() {
        Object obj = delegate;
        if (obj == null) {
            String valueText = String.valueOf(value);
            obj = new StringBuilder((String.valueOf(valueText).length() + 25)).append("<supplier that returned ").append(valueText).append(">").toString();
        }
        String delegateText = String.valueOf(obj);
        return new StringBuilder((String.valueOf(delegateText).length() + 19)).append("Suppliers.memoize(").append(delegateText).append(")").toString();
    }
}
