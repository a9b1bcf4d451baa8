/*
 * Glide memory cache built on an LRU map from Key to Resource. Each entry is weighed by the
 * resource's own getSize. Evicted resources are handed to the registered listener, and trimMemory
 * clears or shrinks the cache according to the level passed in.
 */
package app.messenger;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.MemoryCache;
import com.bumptech.glide.util.LruCache;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

public class GlideMemoryCacheFactory extends LruCache<Key, Resource<?>> implements MemoryCache {
    /**
     * Stays null until setResourceRemovedListener is called, so evictions before that are not
     * reported.
     */
    private ResourceRemovedListener listener;

    public GlideMemoryCacheFactory(long size) {
        super(size);
    }

    @Override
    protected void onItemEvicted(@NonNull Key key, @Nullable Resource<?> resource) {
        ResourceRemovedListener resourceRemovedListener = this.listener;
        // If there is no listener or no resource, the eviction passes silently.
        if (resourceRemovedListener != null && resource != null) {
            resourceRemovedListener.onResourceRemoved(resource);
        }
    }

    // Takes the entry out of the cache and returns it.
    @Override
    @Nullable
    public Resource get(@NonNull Key key) {
        return (Resource) super.remove(key);
    }

    @Override
    public void setResourceRemovedListener(@NonNull ResourceRemovedListener resourceRemovedListener) {
        this.listener = resourceRemovedListener;
    }

    @Override
    protected int getSize(@Nullable Resource<?> resource) {
        if (resource == null) {
            // A null resource falls back to the default size from LruCache.
            return super.getSize(null);
        }
        return resource.getSize();
    }

    @Override
    @SuppressLint({"InlinedApi"})
    public void trimMemory(int i) {
        // Level 40 and above clears everything. Level 20 and above, or exactly 15, trims the
        // cache to half its maximum size.
        if (i >= 40) {
            clearMemory();
        } else if (i >= 20 || i == 15) {
            // Integer division: a maximum of 10,000,001 trims to 5,000,000. Other levels, such as
            // 10, leave the cache unchanged.
            trimToSize(getMaxSize() / 2);
        }
    }
}
