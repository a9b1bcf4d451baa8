/*
 * Wraps one ReentrantLock and one Condition made from it, logging each step at verbose level with
 * the caller's name.
 */
package app.messenger;

import android.util.Log;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The lock of ActionQueue and the condition its worker waits on for new tasks. The owner strings
 * only name the caller in the log.
 */
final class ConditionLock {
    private static final String TAG = "ConditionLock";
    private final ReentrantLock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    void acquire(String owner) {
        Log.v(TAG, owner + " >> lock");
        lock.lock();
    }

    void release(String owner) {
        Log.v(TAG, owner + " << unlock");
        lock.unlock();
    }

    /** Waits for a signal; the lock must be held and is held again on return. */
    void await(String owner) throws InterruptedException {
        Log.v(TAG, owner + " waiting");
        // Calling this without the lock throws IllegalMonitorStateException; the lock is released
        // while waiting.
        condition.await();
    }

    void signal(String owner) {
        Log.v(TAG, owner + " signal");
        // Wakes one waiting thread, if any; the caller must hold the lock.
        condition.signal();
    }

    /** True when the calling thread holds the lock. */
    boolean isLocked(String owner) {
        // owner is not used here.
        return lock.isHeldByCurrentThread();
    }
}
