/*
 * Shared executors: one posts each task to the main thread's looper, and the other is a
 * DirectExecutor.
 */
package app.messenger;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class MainThreadExecutors2 {
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
    static final Executor directExecutor = new DirectExecutor();

    private static final class MainThreadExecutor implements Executor {
        private final Handler mainHandler;

        public MainThreadExecutor() {
            // The handler is bound to the main looper, so tasks run on the main thread whichever
            // thread calls execute.
            this.mainHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public final void execute(@NonNull Runnable runnable) {
            // post only queues the runnable, so it runs later even when execute is called on the
            // main thread.
            this.mainHandler.post(runnable);
        }
    }
}
