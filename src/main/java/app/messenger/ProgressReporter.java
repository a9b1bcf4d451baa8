/*
 * Delivers file-transfer progress to subclasses on the main thread. postTotal, postProgress and
 * postComplete call onTotal, onProgress and onComplete directly when already on the main looper;
 * otherwise they pack the values into a Message for a lazily created main-looper Handler, which
 * unpacks them and makes the same call. Subclasses must implement onProgress, while onTotal and
 * onComplete do nothing unless overridden.
 */
package app.messenger;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class ProgressReporter extends FileTransfer {
  private Handler handler;

  /**
   * Builds the Handler on first use from a background thread; the lock is the class object, so it
   * is shared by every instance.
   */
  private void ensureHandler() {
    if (handler != null) return;

    synchronized (ProgressReporter.class) {
      if (handler == null) {
        handler = new Handler(Looper.getMainLooper()) {
          @Override
          public void handleMessage(Message message) {
            if (message == null) return;

            int what = message.what;

            // Message codes: 1 carries the total, 2 a progress update, 3 completion with no data.
            switch (what) {
              case 1: {
                Bundle data = message.getData();
                if (data == null) return;

                long totalBytes = data.getLong("totalBytes");
                onTotal(totalBytes);
                break;
              }

              case 2: {
                Bundle data = message.getData();
                if (data == null) return;

                long numBytes = data.getLong("numBytes");
                long totalBytes = data.getLong("totalBytes");
                float percent = data.getFloat("percent");
                float speed = data.getFloat("speed");

                onProgress(numBytes, totalBytes, percent, speed);
                break;
              }

              case 3: {
                onComplete();
                break;
              }
            }
          }
        };
      }
    }
  }

  @Override
  public final void postProgress(long numBytes, long totalBytes, float percent, float speed) {
    // On the main thread no message is sent, so the callback finishes before this returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      onProgress(numBytes, totalBytes, percent, speed);
    } else {
      ensureHandler();
      Message message = handler.obtainMessage();
      message.what = 2;
      Bundle data = new Bundle();
      data.putLong("numBytes", numBytes);
      data.putLong("totalBytes", totalBytes);
      data.putFloat("percent", percent);
      data.putFloat("speed", speed);
      message.setData(data);
      handler.sendMessage(message);
    }
  }

  @Override
  public final void postTotal(long totalBytes) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      onTotal(totalBytes);
    } else {
      ensureHandler();
      Message message = handler.obtainMessage();
      message.what = 1;
      Bundle data = new Bundle();
      data.putLong("totalBytes", totalBytes);
      message.setData(data);
      handler.sendMessage(message);
    }
  }

  @Override
  public final void postComplete() {
    if (Looper.myLooper() == Looper.getMainLooper()) {
      onComplete();
    } else {
      ensureHandler();
      Message message = handler.obtainMessage();
      message.what = 3;
      handler.sendMessage(message);
    }
  }

  public void onTotal(long totalBytes) {
  }

  public abstract void onProgress(long numBytes, long totalBytes, float percent, float speed);

  public void onComplete() {
  }
}
