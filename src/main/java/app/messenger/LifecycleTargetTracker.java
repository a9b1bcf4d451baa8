/*
 * Holds weakly referenced ImageTargets and forwards onStart, onStop and onDestroy to each of them.
 * Targets join through register and leave through unregister, clear or garbage collection.
 */
package app.messenger;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.util.Util;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Contains a set of {@link app.messenger.ImageTarget}s and forwards on lifecycle events.
 */
public final class LifecycleTargetTracker implements LifecycleListener {
  /**
   * The WeakHashMap backing keeps the tracker from holding targets alive, and membership follows
   * the targets' equals and hashCode.
   */
  private final Set<ImageTarget<?>> targets =
      Collections.newSetFromMap(new WeakHashMap<ImageTarget<?>, Boolean>());

  @Override
  public void onStart() {
    // Iterating a snapshot lets a target register or unregister during a callback without breaking
    // the loop.
    for (ImageTarget<?> target : Util.getSnapshot(targets)) {
      target.onStart();
    }
  }

  @Override
  public void onStop() {
    for (ImageTarget<?> target : Util.getSnapshot(targets)) {
      target.onStop();
    }
  }

  @Override
  public void onDestroy() {
    for (ImageTarget<?> target : Util.getSnapshot(targets)) {
      target.onDestroy();
    }
  }

  public void register(@NonNull ImageTarget<?> target) {
    targets.add(target);
  }

  public void unregister(@NonNull ImageTarget<?> target) {
    targets.remove(target);
  }

  public void clear() {
    targets.clear();
  }

  @NonNull
  public List<ImageTarget<?>> getTargets() {
    // Returns a copy, so changing the list does not change the tracked set.
    return Util.getSnapshot(targets);
  }
}
