/*
 * onStartLoading hands back the cached Vector at once and starts a new load only when none is
 * cached or the content has changed. Stopping cancels the load in progress, and a reset drops the
 * cache.
 */
package app.messenger;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;
import java.util.Vector;

/**
 * Base of the app's list loaders. A subclass loads its rows in loadInBackground (returning a List);
 * the screens take them as a Vector through LoaderCallbacks&lt;Vector&gt;, so other lists are copied
 * into one. The last result is kept and delivered again when the screen comes back.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseLoader extends AsyncTaskLoader {
    private Vector result;

    public BaseLoader(Context context) {
        super(context);
    }

    @Override
    public void deliverResult(Object data) {
        if (isReset()) {
            return;
        }
        // A Vector is passed on as it is and any other List is copied into a new Vector. Null
        // stays null, which leaves no cache and forces a load on the next start.
        Vector rows = data == null ? null : data instanceof Vector ? (Vector) data : new Vector((List) data);
        result = rows;
        if (isStarted()) {
            super.deliverResult(rows);
        }
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }
}
