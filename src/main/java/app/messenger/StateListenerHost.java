/*
 * Contract for a startable component that pushes manifest enablement, storage info and priority to
 * registered listeners.
 */
package app.messenger;

public interface StateListenerHost {
  boolean isRunning();

  void start();

  void addListener(StateListener listener);

  void removeListener(StateListener listener);

  interface StateListener {
    void onEvent(
        boolean enabledInManifest,
        StorageInfo storageInfo,
        Priority priority);
  }
}
