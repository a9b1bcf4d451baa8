package app.messenger;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loader that builds a list in the background (loadItems), keeps the last result and hands it
 * out again when the loader restarts; a content change loads again. Raw-typed, so callers can
 * take it as a Loader of their own result type.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class BaseListLoader extends AsyncTaskLoader {
    private Object result;

    public BaseListLoader(Context context) {
        super(context);
    }

    protected abstract List loadItems();

    @Override
    public Object loadInBackground() {
        return loadItems();
    }

    @Override
    public void deliverResult(Object data) {
        if (isReset()) {
            return;
        }
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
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
