/*
 * Read-only view of one load for fetcher generators: cache keys and signature for building lookup
 * keys (as DataCacheKey combines them), the disk cache to search, file model loaders, target size,
 * options, priority, and a check on whether a data class can be decoded.
 */
package app.messenger;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;
import java.util.List;

/**
 * What a fetcher generator needs to know about the load it serves: the keys to look up, the
 * request's size, options and priority, the disk cache, and the loaders and decode paths the
 * registry offers.
 *
 * @param <Transcode> the type the load finally produces
 */
interface DecodeHelper<Transcode> {

    @NonNull
    List<Key> getCacheKeys();

    @NonNull
    Key getSignature();

    @NonNull
    DiskCache getDiskCache();

    /**
     * Loaders able to read the given file, so a generator can try them in turn on a cached file.
     */
    @NonNull
    List<ModelLoader<File, ?>> getModelLoaders(@NonNull File file);

    int getWidth();

    int getHeight();

    @NonNull
    Options getOptions();

    @NonNull
    Priority getPriority();

    /** True if the registry can decode data of this class into the transcode type. */
    boolean hasLoadPath(@NonNull Class<?> dataClass);
}
