/*
 * Supplies two shared executors. One runs a task at once on the calling thread. The other posts it
 * to a Handler on the main looper, so the task runs later on the main thread even when it is
 * submitted from the main thread.
 */
package app.messenger;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public final class MainThreadExecutors {
    private static final Executor directExecutor =  new Executor() {
        @Override
        public void execute(@NonNull Runnable command) {
            command.run();
        }
    };

    private static final Executor mainHandlerExecutor = new Executor() {
        // The Handler is bound to the main looper when this executor is created.
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }
    };

    public static Executor mainThread() {
        return mainHandlerExecutor;
    }

    public static Executor direct() {
        return directExecutor;
    }
}
