/*
 * Priority blocking queue that hands out only elements whose dependencies are met. Retrieval takes
 * from the base queue and parks any element that is not ready in a FIFO pending list, then tries
 * again. Parked elements rejoin the priority order only when transferReady is called, so callers
 * must invoke it after dependencies change. The bulk and query overrides cover both the base queue
 * and the pending list under one lock.
 */
package app.messenger;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DelayedPriorityQueue<E extends DependencyHolder & Task & Prioritized> extends PriorityBlockingQueue<E> {
    // elements that are not ready yet, held back from the priority queue
    final Queue<E> pendingQueue = new LinkedList<>();
    /**
     * Guards the pending list and makes moves between it and the base queue atomic for the
     * overridden collection methods; plain base retrievals in dequeueRaw do not take it.
     */
    private final ReentrantLock lock = new ReentrantLock();

    // operation: 0 take, 1 peek, 2 poll, 3 timed poll
    E dequeueRaw(int operation, Long delay, TimeUnit tu)
            throws InterruptedException {
        switch (operation) {
            case 0:
                return super.take();
            case 1:
                return super.peek();
            case 2:
                return super.poll();
            case 3:
                return super.poll(delay, tu);
            default:
                return null;
        }
    }

    /**
     * Walks the pending list in insertion order and offers each ready element to the base queue,
     * removing it through the iterator; waiting elements keep their order. Example: pending [A not
     * ready, B ready, C ready] leaves [A] and offers B then C.
     */
    public void transferReady() {
        try {
            lock.lock();
            Iterator<E> iterator = pendingQueue.iterator();

            while (true) {
                E peek;
                do {
                    if (!iterator.hasNext()) {
                        return;
                    }

                    peek = iterator.next();
                } while (!isReady(peek));

                super.offer(peek);
                iterator.remove();
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * For peek (1) the element is removed from the base queue first to keep it in one queue only,
     * and is not parked if another thread already took it. For take and poll it is already gone.
     */
    boolean enqueue(int operation, E element) {
        try {
            lock.lock();
            if (operation == 1 && !super.remove(element)) {
                return false;
            }

            boolean result = pendingQueue.offer(element);
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        try {
            lock.lock();
            pendingQueue.clear();
            super.clear();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean contains(Object o) {
        try {
            lock.lock();
            // Checks both places, because a parked element is no longer in the base queue.
            boolean result = super.contains(o) || pendingQueue.contains(o);
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int drainTo(Collection<? super E> c) {
        try {
            lock.lock();
            // Pending elements are appended after the base queue's elements, ready or not, and all
            // of them count toward the return value.
            int i = super.drainTo(c);

            while (!pendingQueue.isEmpty()) {
                c.add(pendingQueue.poll());
                ++i;
            }

            return i;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean remove(Object o) {
        try {
            lock.lock();
            // Short-circuits: the pending list is searched only when the base queue had no match.
            boolean result = super.remove(o) || pendingQueue.remove(o);
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        try {
            lock.lock();
            boolean b1 = super.removeAll(c);
            boolean b2 = pendingQueue.removeAll(c);
            // Both removals run before the results are combined, so matches are cleared from each
            // place.
            boolean result = b2 | b1;
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public int size() {
        try {
            lock.lock();
            int result = pendingQueue.size() + super.size();
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public <T> T[] toArray(T[] a) {
        try {
            lock.lock();
            // Both halves get zero-length copies of the caller's array, so the element type
            // follows it. The result is always a new array of the combined length, and the passed
            // array is not filled.
            T[] result = concatArrays(super.toArray(Arrays.copyOf(a, 0)),
                    pendingQueue.toArray(Arrays.copyOf(a, 0)));
            return result;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E peek() {
        try {
            // The peek path cannot be interrupted, but dequeueValid declares the exception, so it
            // maps to null.
            return dequeueValid(1, null, null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * The one readiness test, used by both retrieval and transferReady.
     */
    boolean isReady(E deq) {
        return deq.areDependenciesMet();
    }

    @Override
    public E take() throws InterruptedException {
        // Blocks while the base queue is empty; if every element is parked, it waits until
        // transferReady or an offer adds one.
        return dequeueValid(0, null, null);
    }

    @Override
    public E poll(long timeout, TimeUnit tu) throws InterruptedException {
        return dequeueValid(3, timeout, tu);
    }

    @Override
    public E poll() {
        try {
            return dequeueValid(2, null, null);
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public Object[] toArray() {
        try {
            lock.lock();
            Object[] result = concatArrays(super.toArray(), pendingQueue.toArray());
            return result;
        } finally {
            lock.unlock();
        }
    }

    E dequeueValid(int operation, Long delay, TimeUnit tu)
            throws InterruptedException {
        while (true) {
            // Null means the base queue had nothing or the timed poll expired, which ends the
            // search.
            E deq = dequeueRaw(operation, delay, tu);
            if (deq == null) {
                return null;
            }

            if (this.isReady(deq)) {
                return deq;
            }

            // A non-ready element is parked and the loop retries. For peek, parking removes it
            // from the base queue, so the next peek sees a different head. A false return means
            // another thread took it, and the loop simply retries.
            this.enqueue(operation, deq);
        }
    }

    @Override
    public int drainTo(Collection<? super E> c, int maxElements) {
        try {
            lock.lock();
            int i = super.drainTo(c, maxElements);

            // Takes base elements first, then pending ones in insertion order, and stops once
            // maxElements is reached.
            while (!pendingQueue.isEmpty() && i < maxElements) {
                c.add(pendingQueue.poll());
                ++i;
            }

            return i;
        } finally {
            lock.unlock();
        }
    }

    <T> T[] concatArrays(T[] arr1, T[] arr2) {
        int arr1Len = arr1.length;
        int arr2Len = arr2.length;
        // The result's component type comes from the first array, so the second array's elements
        // must fit it.
        T[] joined = (T[]) Array.newInstance(arr1.getClass().getComponentType(),
                arr1Len + arr2Len);
        System.arraycopy(arr1, 0, joined, 0, arr1Len);
        System.arraycopy(arr2, 0, joined, arr1Len, arr2Len);
        return joined;
    }
}
