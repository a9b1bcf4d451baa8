package app.messenger;

import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;

import android.content.Context;

import java.io.File;

/**
 * Creates a disk cache in a directory inside the application's cache directory.
 */
public final class GlideNetworkFactory extends DiskLruCacheFactory {

  /**
   * Creates a new factory that uses 250 MB as the maximum size of the cache and
   * "image_manager_disk_cache" as the name of the cache directory.
   *
   * @param context A {@link Context}.
   */
  public GlideNetworkFactory(final Context context) {
    // 262144000 bytes is 250 × 1024 × 1024.
    this(context, "image_manager_disk_cache", 262144000L);
  }

  /**
   * Creates a new factory that sets the given size in bytes as the maximum size of the cache and
   * the given name as the name of the cache directory.
   *
   * @param context       A {@link Context}.
   * @param diskCacheName The name of the cache directory. Will be appended to the internal cache
   *                      directory path from {@link Context#getCacheDir()}; if null, that
   *                      directory is used itself.
   * @param diskCacheSize The desired maximum size in bytes.
   */
  public GlideNetworkFactory(final Context context, final String diskCacheName,
                                          long diskCacheSize) {
    super(new CacheDirectoryGetter() {
      @Override
      public File getCacheDirectory() {
        // Resolved on each request. If there is no cache directory, null is returned and no name
        // is appended.
        File cacheDirectory = context.getCacheDir();
        if (cacheDirectory == null) {
          return null;
        }
        if (diskCacheName != null) {
          return new File(cacheDirectory, diskCacheName);
        }
        return cacheDirectory;
      }
    }, diskCacheSize);
  }
}
