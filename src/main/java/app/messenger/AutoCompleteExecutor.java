/*
 * Runs AsyncCallback work off the main thread and hands the outcome back on it: execute queues the
 * callback's own execute step on a background thread, then posts onSuccess with its result, or
 * onFailure with the thrown Exception, to the main looper. As a one-constant enum it gives every
 * caller the same executor.
 */
package app.messenger;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public enum AutoCompleteExecutor {
  INSTANCE;

  private final Executor executor;
  private final Handler handler;

  AutoCompleteExecutor() {
    // One thread and an unbounded queue, so tasks run one at a time in submission order.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
        new ThreadFactory() {
          @Override
          public Thread newThread(@NonNull Runnable runnable) {
            return new Thread(runnable, "MapsPlacesAutoCompleteThread");
          }
        });

    // Lets the lone thread exit after 5 idle seconds; the pool starts a new one for the next task.
    executor.allowCoreThreadTimeOut(true);
    this.executor = executor;

    handler = new Handler(Looper.getMainLooper());
  }

  public <R> void execute(AsyncCallback<R> callback) {
    this.executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          final R result = callback.execute();

          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onSuccess(result);
            }
          });
        } catch (final Exception e) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              callback.onFailure(e);
            }
          });
        }
      }
    });
  }
}
