/*
 * Keeps the cached value in a plain field and ignores the Context in both loadValue and saveValue.
 * The value lasts only as long as this holder and starts as null.
 */
package app.messenger;

import android.content.Context;

public class ContextValueHolder<T> extends CachedProvider<T>
{
    private T value;

    public ContextValueHolder()
    {
        this(null);
    }

    public ContextValueHolder(ValueProvider2<T> valueProvider2)
    {
        super(valueProvider2);
    }

    @Override
    protected T loadValue(Context context)
    {
        return value;
    }

    @Override
    protected void saveValue(Context context, T value)
    {
        this.value = value;
    }
}
