/*
 * Glide-style contract for producers of data fetchers. A caller calls isReady to start the next
 * fetcher, and the outcome comes back through FetcherReadyCallback, either as data with its source
 * and keys or as a failure with the key that was tried.
 */
package app.messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.data.DataFetcher;

/**
 * Produces data fetchers one after another (for example from the disk cache) and reports the one
 * that delivered, or the failure, to its {@link FetcherReadyCallback}.
 */
interface DataFetcherGenerator {

    /** Receives the outcome of a generator's fetch. */
    interface FetcherReadyCallback {

        /**
         * data may be null; attemptedKey is the key tried, sourceKey the key the data belongs to.
         */
        void onDataReady(@NonNull Key sourceKey, @Nullable Object data, @NonNull DataFetcher<?> fetcher,
                         @NonNull DataSource dataSource, @NonNull Key attemptedKey);

        void onLoadFailed(@NonNull Key attemptedKey, @NonNull Exception e, @NonNull DataFetcher<?> fetcher,
                          @NonNull DataSource dataSource);
    }

    /**
     * Starts the next fetcher; true if one was started, false when there is nothing left to try.
     */
    boolean isReady();

    /** Cancels the fetch in progress, if any. */
    void cancel();
}
