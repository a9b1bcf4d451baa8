/*
 * Serves a load from the data disk cache. Each cache key, paired with the helper's signature, is
 * looked up on disk. For the first file found, the file's model loaders are tried in order until
 * one yields load data whose data class has a load path, and that fetcher is started with this
 * object as its callback. Results and failures go to the FetcherReadyCallback, tagged
 * DATA_DISK_CACHE and the source key. Key and loader indexes persist between isReady calls, so a
 * later call resumes at the next loader or the next key.
 */
package app.messenger;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;

import java.io.File;
import java.util.List;

class DataCacheGenerator implements DataFetcherGenerator,
        DataFetcher.DataCallback<Object> {
    private final List<Key> cacheKeys;
    private final DecodeHelper<?> helper;
    private final DataFetcherGenerator.FetcherReadyCallback callback;

    // Current state
    private int sourceIdIndex = -1;
    private Key sourceKey;
    private List<ModelLoader<File, ?>> modelLoaders;
    private int modelLoaderIndex;
    /**
     * Volatile because cancel reads it apart from the isReady call that sets it.
     */
    private volatile ModelLoader.LoadData<?> loadData;
    private File cacheFile;

    DataCacheGenerator(DecodeHelper<?> helper, FetcherReadyCallback cb) {
        this(helper.getCacheKeys(), helper, cb);
    }

    DataCacheGenerator(List<Key> cacheKeys, DecodeHelper<?> helper, FetcherReadyCallback cb) {
        this.cacheKeys = cacheKeys;
        this.helper = helper;
        this.callback = cb;
    }

    @Override
    public boolean isReady() {
        // A cache miss leaves modelLoaders as it was, so the loop moves on to the next key. For
        // example, with keys [A, B] where A misses and B's file has two loaders, sourceIdIndex
        // goes 0 then 1, modelLoaders is set to B's loaders, and the loop exits.
        while (modelLoaders == null || !hasNextModelLoader()) {
            sourceIdIndex += 1;
            // Once every key has been tried, this and every later call return false, since the
            // index only grows.
            if (sourceIdIndex >= cacheKeys.size()) {
                return false;
            }

            Key sourceId = cacheKeys.get(sourceIdIndex);
            Key originalKey = new DataCacheKey(sourceId, helper.getSignature());
            cacheFile = helper.getDiskCache().get(originalKey);
            if (cacheFile != null) {
                this.sourceKey = sourceId;
                modelLoaders = helper.getModelLoaders(cacheFile);
                modelLoaderIndex = 0;
            }
        }

        loadData = null;
        boolean started = false;
        // Each loader is used at most once, because of the post-increment. A loader that returns
        // null, or whose data class has no load path, is skipped. If every loader for this file is
        // skipped, the call returns false without moving on to the next key.
        while (!started && hasNextModelLoader()) {
            ModelLoader<File, ?> modelLoader = modelLoaders.get(modelLoaderIndex++);
            loadData =
                    modelLoader.buildLoadData(cacheFile, helper.getWidth(), helper.getHeight(),
                    helper.getOptions());
            if (loadData != null && helper.hasLoadPath(loadData.fetcher.getDataClass())) {
                started = true;
                loadData.fetcher.loadData(helper.getPriority(), this);
            }
        }
        return started;
    }

    /**
     * Requires modelLoaders to be non-null; isReady checks that first.
     */
    private boolean hasNextModelLoader() {
        return modelLoaderIndex < modelLoaders.size();
    }

    @Override
    public void cancel() {
        // The local copy makes the null check and the cancel act on the same instance.
        ModelLoader.LoadData<?> local = loadData;
        if (local != null) {
            local.fetcher.cancel();
        }
    }

    @Override
    public void onDataReady(Object data) {
        // sourceKey fills both key arguments of the callback.
        callback.onDataReady(sourceKey, data, loadData.fetcher, DataSource.DATA_DISK_CACHE, sourceKey);
    }

    @Override
    public void onLoadFailed(@NonNull Exception e) {
        callback.onLoadFailed(sourceKey, e, loadData.fetcher, DataSource.DATA_DISK_CACHE);
    }
}
