/*
 * Watches one path through FileObserver and calls a Listener when files there are created or
 * modified, passing the watched path rather than the event's own path.
 */
package app.messenger;

import android.os.FileObserver;

public class DirectoryWatcher extends FileObserver {
  private String path;
  private Listener listener;

  public DirectoryWatcher(String path) {
    super(path, FileObserver.ALL_EVENTS);
    this.path = path;
  }

  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public void onEvent(int event, String path) {
    final Listener listener = this.listener;

    if (listener == null) return;

    // An event carrying both bits triggers two onChange calls.
    if ((event & FileObserver.CREATE) != 0) listener.onChange(this.path);
    if ((event & FileObserver.MODIFY) != 0) this.listener.onChange(this.path);
  }

  public interface Listener {
    void onChange(String path);
  }
}
