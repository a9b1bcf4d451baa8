/*
 * Generic factory that builds a value of type T from an Android Context.
 */
package app.messenger;

import android.content.Context;

public interface ValueFactory<T> {

    public abstract T create(Context context);

}
