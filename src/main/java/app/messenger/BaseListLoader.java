/*
 * loadInBackground runs on the loader's worker thread and returns the List from loadItems as it
 * is; BaseLoader.deliverResult turns it into a Vector.
 */
package app.messenger;

import android.content.Context;

import java.util.List;

/**
 * A BaseLoader whose subclasses build their list in loadItems; BaseLoader keeps the last result and
 * hands it out again when the loader restarts.
 */
@SuppressWarnings({"rawtypes"})
public abstract class BaseListLoader extends BaseLoader {

    public BaseListLoader(Context context) {
        super(context);
    }

    protected abstract List loadItems();

    @Override
    public Object loadInBackground() {
        return loadItems();
    }
}
