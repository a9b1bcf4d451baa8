/*
 * Wraps a task so it runs at a set thread priority: run changes the priority of whichever thread
 * executes it, then runs the task on that thread.
 */
package app.messenger;

import android.os.Process;

/**
 * Runs a task after setting the running thread's priority (a Process.THREAD_PRIORITY_* value).
 */
final class PriorityRunnable implements Runnable {
    private final Runnable runnable;
    private final int priority;

    PriorityRunnable(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    @Override
    public void run() {
        // Nothing here resets the priority, so the thread keeps it after the task ends.
        Process.setThreadPriority(this.priority);
        this.runnable.run();
    }
}
