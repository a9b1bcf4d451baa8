/*
 * Coordinates a full image request and a thumbnail request that share one lock. The thumbnail may
 * show an image until the full request succeeds, after which the thumbnail is cleared if it has
 * not finished. The pair reports itself to an optional parent coordinator only through the full
 * request's outcome. setRequests must be called before begin, clear or pause, because they use
 * both child requests directly.
 */
package app.messenger;

import androidx.annotation.GuardedBy;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.RequestCoordinator;

public class RequestPair implements RequestCoordinator, Request {
    @Nullable
    private final RequestCoordinator parent;
    private final Object lock;
    private volatile Request fullRequest;
    private volatile Request thumbRequest;
    @GuardedBy("requestLock") private RequestCoordinator.RequestState status;
    @GuardedBy("requestLock") private RequestCoordinator.RequestState thumbStatus;
    @GuardedBy("requestLock") private boolean isRestartRequested;

    public RequestPair(Object lock, @Nullable RequestCoordinator requestCoordinator) {
        // Both states start as CLEARED, so a new pair reports isCleared() as true.
        thumbStatus = status = RequestCoordinator.RequestState.CLEARED;
        this.lock = lock;
        parent = requestCoordinator;
    }

    @GuardedBy("requestLock") private boolean parentCanSetImage() {
        return parent == null || parent.canSetImage(this);
    }

    /**
     * With no parent, every permission check passes and isAnyResourceSet falls back to this pair's
     * own results.
     */
    @GuardedBy("requestLock") private boolean parentCanNotifyStatusChanged() {
        return parent == null || parent.canNotifyStatusChanged(this);
    }

    /**
     * Asks the parent whether this pair may notify that it was cleared.
     */
    @GuardedBy("requestLock") private boolean parentCanNotifyCompleted() {
        return parent == null || parent.canNotifyCleared(this);
    }

    @GuardedBy("requestLock") private boolean parentIsAnyResourceSet() {
        return parent != null && parent.isAnyResourceSet();
    }

    @Override
    public void onRequestFailed(Request request) {
        synchronized (lock) {
            // Any request other than the full one is treated as the thumbnail. Only the full
            // request's failure is passed up to the parent.
            if (request.equals(fullRequest)) {
                status = RequestCoordinator.RequestState.FAILED;
                if (parent != null) {
                    parent.onRequestFailed(this);
                }
            } else {
                thumbStatus = RequestCoordinator.RequestState.FAILED;
            }
        }
    }

    @Override
    public boolean canNotifyStatusChanged(Request request) {
        synchronized (lock) {
            // The full request may always report status changes, subject to the parent. The
            // thumbnail may do so only until the full request succeeds.
            boolean condition = parentCanNotifyStatusChanged() && (request.equals(fullRequest) || this.status != RequestCoordinator.RequestState.SUCCESS);
            return condition;
        }
    }

    /**
     * Plain assignments without the lock. The fields are volatile, so other threads see the new
     * requests.
     */
    public void setRequests(Request fullRequest, Request thumbnailRequest) {
        this.fullRequest = fullRequest;
        this.thumbRequest = thumbnailRequest;
    }

    @Override
    public boolean canSetImage(Request request) {
        synchronized (lock) {
            // The full request may always set an image, subject to the parent. Any other request
            // may do so only until the full request succeeds.
            return parentCanSetImage() && (request.equals(fullRequest) || status != RequestCoordinator.RequestState.SUCCESS);
        }
    }

    @Override
    public void onRequestSuccess(Request request) {
        synchronized (lock) {
            // A thumbnail success is recorded but not reported upward. Any other success marks the
            // full request done, tells the parent and clears an unfinished thumbnail, so it can no
            // longer replace the full image.
            if (request.equals(thumbRequest)) {
                thumbStatus = RequestCoordinator.RequestState.SUCCESS;
            } else {
                status = RequestCoordinator.RequestState.SUCCESS;
                if (parent != null) {
                    parent.onRequestSuccess(this);
                }
                if (!isFinished(thumbStatus)) {
                    thumbRequest.clear();
                }
            }
        }
    }

    @Override
    public boolean canNotifyCleared(Request request) {
        synchronized (lock) {
            // Only the full request may notify that it was cleared, and not while paused.
            return parentCanNotifyCompleted() && request.equals(fullRequest) && status != RequestCoordinator.RequestState.PAUSED;
        }
    }

    @Override
    public void begin() {
        synchronized (lock) {
            // clear() resets this flag. Because the lock is reentrant, a clear() reached on this
            // thread from inside thumbRequest.begin() stops the full request from starting.
            isRestartRequested = true;
            try {
                // The thumbnail is skipped once the full image has succeeded or while the
                // thumbnail is already running.
                if (status != RequestCoordinator.RequestState.SUCCESS && thumbStatus != RequestCoordinator.RequestState.RUNNING) {
                    thumbStatus = RequestCoordinator.RequestState.RUNNING;
                    thumbRequest.begin();
                }
                if (isRestartRequested && status != RequestCoordinator.RequestState.RUNNING) {
                    status = RequestCoordinator.RequestState.RUNNING;
                    fullRequest.begin();
                }
            } finally {
                isRestartRequested = false;
            }
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            isRestartRequested = false;
            status = RequestCoordinator.RequestState.CLEARED;
            thumbStatus = RequestCoordinator.RequestState.CLEARED;
            // Both states are reset before the children are cleared, so callbacks made during
            // clearing see a pair that is already cleared.
            thumbRequest.clear();
            fullRequest.clear();
        }
    }

    @Override
    public void pause() {
        synchronized (lock) {
            // Finished requests, whether succeeded or failed, keep their state and are not paused.
            if (!isFinished(thumbStatus)) {
                thumbStatus = RequestCoordinator.RequestState.PAUSED;
                thumbRequest.pause();
            }
            if (!isFinished(status)) {
                status = RequestCoordinator.RequestState.PAUSED;
                fullRequest.pause();
            }
        }
    }

    @Override
    public boolean isRunning() {
        boolean z;
        synchronized (lock) {
            // Running, complete and cleared all reflect only the full request's state.
            z = status == RequestCoordinator.RequestState.RUNNING;
        }
        return z;
    }

    @Override
    public boolean isAnyResourceSet() {
        boolean z;
        synchronized (lock) {
            // True when the parent has a resource, or when either the full or the thumbnail
            // request succeeded.
            z = parentIsAnyResourceSet() || hasSucceeded();
        }
        return z;
    }

    @Override
    public boolean isComplete() {
        boolean z;
        synchronized (lock) {
            z = status == RequestCoordinator.RequestState.SUCCESS;
        }
        return z;
    }

    @Override
    public boolean isCleared() {
        boolean z;
        synchronized (lock) {
            z = status == RequestCoordinator.RequestState.CLEARED;
        }
        return z;
    }

    @Override
    public boolean isEquivalentTo(Request request) {
        boolean z = false;
        if (request instanceof RequestPair) {
            RequestPair other = (RequestPair) request;
            // Two pairs are equivalent only when both the full requests and the thumbnail requests
            // match in turn. A null child matches only a null child.
            if ((fullRequest == null ? other.fullRequest == null : fullRequest.isEquivalentTo(other.fullRequest)) && (thumbRequest == null ? other.thumbRequest == null : thumbRequest.isEquivalentTo(other.thumbRequest))) {
                z = true;
            }
        }
        return z;
    }

    private boolean hasSucceeded() {
        boolean z;
        // Re-entering the same lock is allowed, so calling this from isAnyResourceSet does not
        // block.
        synchronized (lock) {
            z = status == RequestCoordinator.RequestState.SUCCESS || thumbStatus == RequestCoordinator.RequestState.SUCCESS;
        }
        return z;
    }

    /** A request that succeeded or failed is finished. */
    private static boolean isFinished(RequestCoordinator.RequestState state) {
        return state == RequestCoordinator.RequestState.SUCCESS || state == RequestCoordinator.RequestState.FAILED;
    }

    @Override
    public RequestCoordinator getRoot() {
        synchronized (lock) {
            // Walks up through the parents. A pair with no parent is its own root.
            return parent != null ? parent.getRoot() : this;
        }
    }
}
