/*
 * Wraps a Supplier so that its get() runs at most once per instance. Later calls return the stored
 * result, even when that result is null.
 */
package app.messenger;

import com.bumptech.glide.util.Preconditions;

import java.io.Serializable;

final class MemoizedSupplier<T> implements Supplier<T>, Serializable {
    private final Supplier<T> delegate;
    /**
     * The field is transient, so a deserialized copy starts uninitialized and calls the delegate
     * again. It is volatile, so a thread that reads true also sees value, which is written just
     * before it.
     */
    private transient volatile boolean initialized;
    private transient T value;

    MemoizedSupplier(Supplier<T> delegate) {
        Preconditions.checkNotNull(delegate);
        this.delegate = (Supplier) delegate;
    }

    @Override
    public final T get() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    T value = delegate.get();
                    this.value = value;
                    initialized = true;
                    return value;
                }
            }
        }

        return value;
    }

    @Override
    public final String toString() {
        Object description;
        if (initialized) {
            description = "<supplier that returned " + value + ">";
        } else {
            description = delegate;
        }

        // The starting capacity of 19 covers the 18 characters of "Suppliers.memoize(" plus the
        // closing parenthesis.
        return String.valueOf(new StringBuilder(19 + String.valueOf(description).length()).append("Suppliers.memoize(").append(String.valueOf(description)).append(")"));
    }
}
