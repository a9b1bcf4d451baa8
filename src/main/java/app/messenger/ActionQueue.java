/*
 * Runs VideoState tasks one at a time on a single background thread, in the order they were
 * queued. enqueue and enqueueAll add tasks while holding the ConditionLock and signal the waiting
 * worker. The worker waits while the queue is empty, polls one task, and calls pausePlayback,
 * releaseView and startPlayback on it in that order. Outside callers take and give back the same
 * lock by owner name through acquire and releaseLock, and clear needs that lock held.
 */
package app.messenger;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActionQueue {

    private static final String TAG = "ih";

    /**
     * Shared between producers and the worker; additions happen while holding the same lock the
     * worker holds for its empty check.
     */
    private final Queue<VideoState> pendingTasks = new ConcurrentLinkedQueue<>();

    private final ConditionLock lock = new ConditionLock();

    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Written only by the worker thread; keeps the task in progress across the unlocked
     * releaseView step.
     */
    private VideoState current;

    private AtomicBoolean stopped = new AtomicBoolean(false);

    public ActionQueue() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                do {
                    lock.acquire(TAG);
                    // Waits until a task is present, so the task polled afterwards is never
                    // null.
                    while (pendingTasks.isEmpty()) {
                        try {
                            lock.await(TAG);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // The exception ends the worker's run, so no later queued task is run.
                            throw new RuntimeException("InterruptedException");
                        }
                    }
                    current = pendingTasks.poll();
                    // pausePlayback and startPlayback run under the lock, while releaseView runs outside it so
                    // enqueue and clear are not blocked during a long task.
                    current.pausePlayback();
                    lock.release(TAG);

                    current.releaseView();

                    lock.acquire(TAG);
                    current.startPlayback();
                    lock.release(TAG);
                } while (!stopped.get());
            }
        });
    }

    public void acquire(String owner) {
        lock.acquire(owner);
    }

    public void releaseLock(String owner) {
        lock.release(owner);

    }

    public void enqueue(VideoState task) {
        lock.acquire(TAG);
        pendingTasks.add(task);
        lock.signal(TAG);
        lock.release(TAG);
    }

    public void enqueueAll(List<? extends VideoState> tasks) {
        lock.acquire(TAG);
        pendingTasks.addAll(tasks);
        lock.signal(TAG);
        lock.release(TAG);
    }

    /**
     * owner must be the name passed to acquire; otherwise the call throws and the queue keeps its
     * tasks.
     */
    public void clear(String owner) {
        if (lock.isLocked(owner)) {
            pendingTasks.clear();
        } else {
            throw new RuntimeException("cannot perform action, you are not holding a lock");
        }
    }
}
