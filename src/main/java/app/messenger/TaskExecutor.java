/*
 * Runs keyed background tasks on a fixed pool of five threads and allows at most one unfinished
 * task per key. submitTask records each Future in a map by key and purges finished entries first.
 * A key therefore becomes free again once its task completes, fails or is cancelled. cancelAll,
 * removeAll and shutdown cancel whatever is still pending. Waiting tasks are taken newest first
 * from a LIFO queue.
 */
package app.messenger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {

    /**
     * Core and maximum size are both five, so the zero keep-alive has no effect; tasks beyond five
     * running ones wait in the queue, which has no set capacity.
     */
    private ExecutorService executor = new ThreadPoolExecutor(5, 5, 0, TimeUnit.MILLISECONDS, new LifoBlockingDeque<Runnable>());

    private final HashMap<String, Future> futures = new HashMap<>();

    /**
     * The task is submitted as a Runnable, so its run method executes on a pool worker; the key
     * decides whether a duplicate is rejected.
     */
    public abstract static class KeyedThread extends Thread {
        private String key;

        KeyedThread(String name, String key) {
            super(name);
            this.key = key;
        }
    }

    private synchronized void purgeDoneFutures() {
        Iterator<Map.Entry<String, Future>> iterator = futures.entrySet().iterator();
        while (iterator.hasNext()) {
            Future future = iterator.next().getValue();
            // A Future counts as done after normal completion, an exception or cancellation, so
            // any of these frees its key.
            if (future == null || future.isDone()) {
                iterator.remove();
            }
        }
    }

    public void awaitTermination() {
        try {
            // Waits at most one second and returns whether or not the tasks have finished.
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns 1 when the task was queued, 0 when a task with the same key is still pending,
     * and -1 when submitting failed.
     */
    public synchronized int submitTask(KeyedThread task) {
        int result = -1;
        try {
            synchronized (futures) {
                purgeDoneFutures();
                // Example: if the task for key a has finished and the one for key b is still
                // running, the purge drops a, so a new task with key a returns 1 and one with key
                // b returns 0.
                if (!futures.containsKey(task.key)) {
                    futures.put(task.key, executor.submit(task));
                    result = 1;
                } else {
                    result = 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public synchronized void cancelAll() {
        synchronized (futures) {
            for (Map.Entry<String, Future> entry : futures.entrySet()) {
                Future future = entry.getValue();
                // cancel(true) interrupts a running task and keeps a queued one from starting.
                if (future != null && !future.isDone())
                    future.cancel(true);
            }
            futures.clear();
        }
    }

    /**
     * Cancels every task and stops the worker threads; the executor takes no tasks afterwards.
     */
    public synchronized void shutdown() {
        cancelAll();
        executor.shutdownNow();
    }

    // Cancels and removes every task; the given list is not consulted.
    public synchronized void removeAll(List<String> userKeyList) {
        synchronized (futures) {
            synchronized (futures) {
                Iterator<Map.Entry<String, Future>> iterator = futures.entrySet().iterator();
                while (iterator.hasNext()) {
                    Future future = iterator.next().getValue();
                    if (future != null && !future.isDone())
                        future.cancel(true);
                    iterator.remove();
                }
            }
        }
    }

    // Queue that hands out the most recently submitted task first.
    static class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {
        @Override
        public boolean add(E e) {
            return super.offerFirst(e);
        }

        @Override
        public boolean offer(E e) {
            // ThreadPoolExecutor queues work through offer, and take reads from the head, so
            // inserting at the head makes the latest task run next.
            return super.offerFirst(e);
        }

        @Override
        public void put(E e) throws InterruptedException {
            super.putFirst(e);
        }

        @Override
        public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
            return super.offerFirst(e, timeout, unit);
        }
    }
}
