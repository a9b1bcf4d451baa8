/*
 * Static helpers that wrap a Supplier or a plain value: a Supplier goes to a memoizing wrapper,
 * and a plain instance goes to a constant one. doubleCheck and singleton are second names for the
 * same two paths.
 */
package app.messenger;

import java.io.Serializable;

/**
 * Factories of {@link Supplier}s: memoizing ones that call their delegate once, and constant ones
 * over a given instance. The overloads taking a plain instance wrap it as a constant supplier.
 */
public final class Providers {
    private Providers() {
    }

    public static <T> Supplier<T> memoize(Supplier<T> delegate) {
        // A supplier that already memoizes is returned as it is, so wrapping twice adds no extra
        // layer.
        if (delegate instanceof MemoizedSupplier || delegate instanceof MemoizedSupplier2) {
            return delegate;
        }
        // Serializable delegates get MemoizedSupplier, and all others get MemoizedSupplier2.
        if (delegate instanceof Serializable) {
            return new MemoizedSupplier<>(delegate);
        }
        return new MemoizedSupplier2<>(delegate);
    }

    public static <T> Supplier<T> memoize(T instance) {
        return ofInstance(instance);
    }

    public static <T> Supplier<T> ofInstance(T instance) {
        return new ConstantSupplier<>(instance);
    }

    public static <T> Supplier<T> doubleCheck(Supplier<T> delegate) {
        return memoize(delegate);
    }

    public static <T> Supplier<T> doubleCheck(T instance) {
        return ofInstance(instance);
    }

    public static <T> Supplier<T> singleton(Supplier<T> delegate) {
        return memoize(delegate);
    }

    public static <T> Supplier<T> singleton(T instance) {
        return ofInstance(instance);
    }
}
