package app.messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;

/**
 * Implementations must pass the result to exactly one DataCallback method; cleanup releases
 * resources after the load and cancel may arrive from another thread while loading.
 */
public interface DataFetcher<T> {

    /**
     * Fetches the data.
     *
     * @param priority      The priority with which the request should be completed.
     * @param callback      The callback to use when the request is complete.
     */

    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super T> callback);

    /**
     * Cleanup or recycle any resources used by this data fetcher.
     */
    void cleanup();

    /**
     * Attempts to cancel the fetch.
     */
    void cancel();

    /**
     * Returns the class of the data this fetcher will attempt to obtain.
     */
    @NonNull
    Class<T> getDataClass();

    /**
     * Returns the {@link DataSource} of the loaded data.
     */
    @NonNull
    DataSource getDataSource();

    /**
     * A callback for the result of a fetch.
     *
     * @param <T> The type of data that has been obtained.
     */
    interface DataCallback<T> {

        /**
         * Called with the loaded data.
         *
         * @param data The loaded data, may be {@code null}.
         */
        void onDataReady(@Nullable T data);

        /**
         * Called when the load fails.
         *
         * @param e a non-null {@link Exception} indicating why the load failed.
         */
        void onLoadFailed(@NonNull Exception e);
    }
}
