/*
 * Holds one process-wide AtomicBoolean, so the observer and readers can set, test or compareAndSet
 * it without extra locking. The private constructor prevents instances.
 */
package app.messenger;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Set by FlagContentObserver when the observed settings change, so readers know their cached flag
 * values are stale; a reader that reloads clears it again.
 */
final class ChangeState {
    static final AtomicBoolean dirty = new AtomicBoolean(false);

    private ChangeState() {
    }
}
