/*
 * Keeps a set of lifecycle listeners and sends them start, stop and destroy events, remembering
 * the latest state so that a listener added later is told that state at once.
 */
package app.messenger;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

class LifecycleDispatcher implements Lifecycle {

  /**
   * Backed by a WeakHashMap, so a listener that nothing else references can be garbage collected
   * without calling removeListener.
   */
  private final Set<LifecycleListener> observers =
      Collections.newSetFromMap(new WeakHashMap<LifecycleListener, Boolean>());

  private boolean started, destroyed;

  @Override
  public void addListener(@NonNull LifecycleListener c) {
    observers.add(c);

    // Destroyed takes priority over started, and a listener added before any start receives
    // onStop.
    if (destroyed) {
      c.onDestroy();
      return;
    }

    if (started) {
      c.onStart();
    } else {
      c.onStop();
    }
  }

  @Override
  public void removeListener(@NonNull LifecycleListener c) {
    observers.remove(c);
  }

  void dispatchStop() {
    started = false;
    // Iterating a snapshot lets a callback add or remove listeners without disturbing this loop.
    for (LifecycleListener c : Util.getSnapshot(observers)) {
      c.onStop();
    }
  }

  void dispatchStart() {
    started = true;
    for (LifecycleListener c : Util.getSnapshot(observers)) {
      c.onStart();
    }
  }

  void dispatchDestroy() {
    destroyed = true;
    for (LifecycleListener c : Util.getSnapshot(observers)) {
      c.onDestroy();
    }
  }
}
