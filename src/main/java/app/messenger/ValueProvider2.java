/*
 * Single generic method taking a Context and the factory used to build a missing value.
 */
package app.messenger;

import android.content.Context;

/**
 * Gives a cached value, making it with the factory the first time it is asked for.
 */
public interface ValueProvider2<T> {
    T getOrCreate(Context context, ValueFactory<T> factory);
}
