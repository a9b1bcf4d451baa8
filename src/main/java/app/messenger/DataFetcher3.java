/*
 * A fetcher whose loadData returns the result directly or throws IOException, and whose cleanup
 * releases its resources; Factory gives the data class and builds a fetcher for a value.
 */
package app.messenger;

import androidx.annotation.NonNull;

import java.io.IOException;

public interface DataFetcher3<T> {
    void cleanup();

    @NonNull
    T loadData() throws IOException;

    public interface Factory<T> {

        @NonNull
        Class<T> getDataClass();

        @NonNull
        DataFetcher3<T> build(@NonNull T data);
    }
}
