/*
 * Puts a cache in front of value creation. getOrCreate first asks the subclass's loadValue, and
 * only when that returns null does it build the value, through the delegate provider or, without
 * one, the factory. It then hands the new value to saveValue. Being synchronized and final, the
 * lookup-then-store sequence cannot interleave across threads on one instance.
 */
package app.messenger;

import android.content.Context;

public abstract class CachedProvider<T> implements ValueProvider2<T> {

    private final ValueProvider2<T> delegate;

    public CachedProvider(ValueProvider2<T> delegate) {
        this.delegate = delegate;
    }

    @Override
    public final synchronized T getOrCreate(Context context, ValueFactory<T> factory) {
        T value = loadValue(context);
        if (value == null) {
            if (delegate != null) {
                value = delegate.getOrCreate(context, factory);
            } else {
                value = factory.create(context);
            }
            storeValue(context, value);
        }
        return value;
    }

    private void storeValue(Context context, T value) {
        // A null from the delegate or factory throws here, so saveValue is never given null.
        if (value == null) {
            throw new NullPointerException();
        }
        saveValue(context, value);
    }

    protected abstract T loadValue(Context context);

    protected abstract void saveValue(Context context, T value);
}
