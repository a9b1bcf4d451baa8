/*
 * Tracks resources currently handed out, keyed by Key, through weak references to their
 * RequestCallback wrappers. activate and deactivate add or drop entries under the instance lock,
 * and getActive returns the live callback or null. When a callback is garbage collected, its
 * ResourceRef lands on the reference queue, which a background task started in the constructor
 * drains through cleanReferenceQueue. cleanupRef removes the entry and, if the underlying Resource
 * was retained, wraps it in a fresh RequestCallback and passes it to the listener's
 * onResourceRestored, so setResourceListener has to be called before any cleanup runs.
 */
package app.messenger;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class ActiveResourceCache {

    /**
     * Each value reaches its callback only weakly; every access in this class holds the instance
     * lock.
     */
    @VisibleForTesting
    final Map<Key, ResourceRef> activeResources = new HashMap<>();
    /**
     * Receives each ResourceRef after its callback is collected; cleanReferenceQueue drains it.
     */
    private final ReferenceQueue<RequestCallback<?>> resourceReferenceQueue = new ReferenceQueue<>();
    private RequestCallback.ResourceListener listener;

    /**
     * When false, no ResourceRef keeps a strong Resource, so cleanupRef never restores anything.
     */
    private final boolean cacheEnabled;

    /**
     * Checked on each pass of the cleanReferenceQueue loop, which keeps running until this becomes
     * true.
     */
    private volatile boolean isShutdown;

    @Nullable
    private volatile ResourceReleaseListener releaseListener;

    /**
     * The default setup runs the queue-draining loop on one dedicated background-priority thread
     * named "glide-active-resources", and that loop then occupies the thread.
     */
    ActiveResourceCache(boolean isActiveResourceRetentionAllowed) {
        this(
                isActiveResourceRetentionAllowed,
                Executors.newSingleThreadExecutor(
                        new ThreadFactory() {
                            @Override
                            public Thread newThread(@NonNull final Runnable r) {
                                return new Thread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                android.os.Process.setThreadPriority(
                                                        android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                                r.run();
                                            }
                                        },
                                        "glide-active-resources");
                            }
                        }));
    }

    @Nullable
    synchronized RequestCallback<?> getActive(Key key) {
        ResourceRef activeRef = activeResources.get(key);
        if (activeRef == null) {
            return null;
        }

        RequestCallback<?> active = activeRef.get();
        // The referent was collected, but its enqueued ref may not have been processed yet.
        // Cleaning it here drops the stale entry at once, and null is still returned.
        if (active == null) {
            cleanupRef(activeRef);
        }

        return active;
    }

    void setResourceListener(RequestCallback.ResourceListener listener) {
        // Locks the listener first and then this instance, nested in that order.
        synchronized (listener) {
            synchronized (this) {
                this.listener = listener;
            }
        }
    }

    @VisibleForTesting
    ActiveResourceCache(boolean isActiveResourceRetentionAllowed, Executor monitorClearedResourcesExecutor) {
        this.cacheEnabled = isActiveResourceRetentionAllowed;

        // The task blocks inside cleanReferenceQueue, so it holds one executor thread for as long
        // as that loop runs.
        monitorClearedResourcesExecutor.execute(
                new Runnable() {
                    @Override
                    public void run() {
                        cleanReferenceQueue();
                    }
                });
    }

    synchronized void activate(Key key, RequestCallback<?> resource) {
        ResourceRef toPut =
                new ResourceRef(key, resource, resourceReferenceQueue, cacheEnabled);

        // Replacing an entry resets the old ref, so its retained Resource is dropped and it is not
        // restored later.
        ResourceRef removed = activeResources.put(key, toPut);
        if (removed != null) {
            removed.reset();
        }
    }

    synchronized void deactivate(Key key) {
        ResourceRef removed = activeResources.remove(key);
        // Same reset as in activate; a key with no entry is ignored.
        if (removed != null) {
            removed.reset();
        }
    }

    void cleanupRef(@NonNull ResourceRef ref) {

        // Only the map update and the check are locked; the listener call below runs outside the
        // lock.
        synchronized (this) {
            activeResources.remove(ref.key);
            // There is nothing to restore when the callback was not cacheable, retention was off,
            // or reset already dropped the resource.
            if (!ref.isCacheable || ref.resource == null) {
                return;
            }
        }

        // Rewraps the strongly held Resource so the listener gets a usable callback for the same
        // key.
        RequestCallback<?> newResource =
                new RequestCallback<>(ref.resource, true, false, ref.key, listener);
        listener.onResourceRestored(ref.key, newResource);
    }

    void cleanReferenceQueue() {
        while (!isShutdown) {
            try {
                // Blocks until the collector enqueues a ref; the cast holds because only
                // ResourceRef instances register with this queue.
                ResourceRef ref = (ResourceRef) resourceReferenceQueue.remove();
                cleanupRef(ref);

                // Read once into a local so a concurrent change to the volatile field cannot null
                // it between the check and the call.
                ResourceReleaseListener obj = releaseListener;
                if (obj != null) {
                    obj.onResourceReleased();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop then continues unless isShutdown is set.
                Thread.currentThread().interrupt();
            }
        }
    }

    @VisibleForTesting
    static final class ResourceRef extends WeakReference<RequestCallback<?>> {
        final Key key;
        @Nullable Resource<?> resource;
        final boolean isCacheable;

        ResourceRef(
                @NonNull Key key,
                @NonNull RequestCallback<?> r,
                @NonNull ReferenceQueue<? super RequestCallback<?>> q,
                boolean isActiveResourceRetentionAllowed) {
            super(r, q);
            Key ci = Preconditions.checkNotNull(key);
            this.key = ci;
            // Example: a cacheable callback with retention allowed keeps its resource, which must
            // be non-null or checkNotNull throws; in every other case resource is null.
            Resource<?> localResource = (r.isCacheable() && isActiveResourceRetentionAllowed)
                            ? Preconditions.checkNotNull(r.getResource())
                            : null;
            resource = localResource;
            this.isCacheable = r.isCacheable();
        }

        /**
         * Clears both the retained resource and the weak referent; a reference cleared by code is
         * not enqueued by the collector.
         */
        void reset() {
            resource = null;
            clear();
        }
    }

    @VisibleForTesting
    interface ResourceReleaseListener {
        void onResourceReleased();
    }
}
