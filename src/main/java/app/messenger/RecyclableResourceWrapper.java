package app.messenger;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.util.Preconditions;
import com.bumptech.glide.util.pool.FactoryPools;
import com.bumptech.glide.util.pool.StateVerifier;

/**
 * Pooled wrapper, with up to 20 kept for reuse. The wrapped resource is released only after both
 * recycle() and unlock() have been called, in either order.
 */
final class RecyclableResourceWrapper<Z> implements Resource<Z>, FactoryPools.Poolable {
    private static final Pools.Pool<RecyclableResourceWrapper<?>> pool = FactoryPools.threadSafe(20,
            new FactoryPools.Factory<RecyclableResourceWrapper<?>>() {
                public RecyclableResourceWrapper<?> create() {
                    return new RecyclableResourceWrapper<>();
                }
            });
    private boolean isLocked;
    private final StateVerifier stateVerifier = StateVerifier.newInstance();
    private Resource<Z> resource;
    private boolean released;

    @NonNull
    static <Z> RecyclableResourceWrapper<Z> obtain(Resource<Z> resource) {
        // The pool factory makes a new wrapper when none is free, so a non-null result is expected
        // here.
        RecyclableResourceWrapper<Z> recyclableResourceWrapper = (RecyclableResourceWrapper)pool.acquire();
        Preconditions.checkNotNull(recyclableResourceWrapper);
        recyclableResourceWrapper.init(resource);
        return recyclableResourceWrapper;
    }

    private void init(Resource<Z> resource) {
        released = false;
        // Every wrapper starts locked. A recycle() before unlock() only records the request.
        isLocked = true;
        this.resource = resource;
    }

    private void returnToPool() {
        // The resource is dropped before the wrapper goes back to the pool, so the idle wrapper
        // does not keep it reachable.
        resource = null;
        pool.release(this);
    }

    @NonNull
    public StateVerifier getVerifier() {
        return stateVerifier;
    }

    @NonNull
    public Class<Z> getResourceClass() {
        return resource.getResourceClass();
    }

    @NonNull
    public Z get() {
        return resource.get();
    }

    public int getSize() {
        return resource.getSize();
    }

    public synchronized void recycle() {
        stateVerifier.throwIfRecycled();
        released = true;
        // While locked the real release waits. unlock() completes it later.
        if (!isLocked) {
            resource.recycle();
            returnToPool();
        }
    }

    /**
     * Calling unlock twice throws. If recycle() already came, unlock performs it now.
     */
    synchronized void unlock() {
        stateVerifier.throwIfRecycled();
        if (isLocked) {
            isLocked = false;
            if (released) {
                recycle();
                return;
            }
            return;
        }
        throw new IllegalStateException("Already unlocked");
    }
}
