/*
 * Executor that runs each Runnable synchronously on the caller's thread, so exceptions from the
 * task reach the caller of execute.
 */
package app.messenger;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread.
 */
final class DirectExecutor implements Executor {
    @Override
    public void execute(@NonNull Runnable runnable) {
        runnable.run();
    }
}
