/*
 * Declares cancellation and readiness for a fetcher, plus the callback through which a load
 * reports its start, its data with source and keys, or its failure.
 */
package app.messenger;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;

interface DataFetcher2 {
    void cancel();

    boolean isReady();

    public interface DataFetcherCallback {
        void onDataReady(Key key, @Nullable Object data, DataFetcher<?> fetcher, DataSource dataSource, Key attemptedKey);

        void onLoadFailed(Key key, Exception e, DataFetcher<?> fetcher, DataSource dataSource);

        void onStart();
    }
}
