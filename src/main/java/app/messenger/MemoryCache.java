/*
 * Contract for a memory cache of Glide resources keyed by Glide Key: put and remove entries, clear
 * them, trim by a level, and notify a listener set through setResourceRemovedListener when a
 * resource is removed.
 */
package app.messenger;

import com.bumptech.glide.load.engine.Resource;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;

public interface MemoryCache {

  interface ResourceRemovedListener {

    void onResourceRemoved(@NonNull Resource<?> removed);
  }


  void setResourceRemovedListener(@NonNull ResourceRemovedListener listener);

  @Nullable
  Resource<?> remove(@NonNull Key key);

  @Nullable
  Resource<?> put(@NonNull Key key, @Nullable Resource<?> resource);

  void clear();

  void trimMemory(int level);
}
