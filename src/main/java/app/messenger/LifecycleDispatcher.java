package app.messenger;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Observers are held weakly, so one that is no longer referenced drops out without being removed.
 */
class LifecycleDispatcher implements LifecycleRegistry {

  private final Set<LifecycleObserver> observers =
      Collections.newSetFromMap(new WeakHashMap<LifecycleObserver, Boolean>());

  private boolean started, destroyed;

  @Override
  public void addObserver(@NonNull LifecycleObserver c) {
    observers.add(c);

    // A late observer is brought up to the current state at once: destroyed wins over started or
    // stopped.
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
  public void removeObserver(@NonNull LifecycleObserver c) {
    observers.remove(c);
  }

  void dispatchStop() {
    started = false;
    // Iterates a snapshot so callbacks may add or remove observers during dispatch.
    for (LifecycleObserver c : ObserverSnapshot.snapshot(observers)) {
      c.onStop();
    }
  }

  void dispatchStart() {
    started = true;
    for (LifecycleObserver c : ObserverSnapshot.snapshot(observers)) {
      c.onStart();
    }
  }

  void dispatchDestroy() {
    destroyed = true;
    for (LifecycleObserver c : ObserverSnapshot.snapshot(observers)) {
      c.onDestroy();
    }
  }
}
