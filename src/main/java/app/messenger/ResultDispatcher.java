package app.messenger;

import java.util.Iterator;

/**
 * Delivers a single LoadResult to every waiting subscriber. After that it clears them and the
 * pending request, so later subscribers must read owner.result.
 */
final class ResultDispatcher implements ResultListener2 {
    private final ResultHolder owner;

    ResultDispatcher(ResultHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onResult(LoadResult result) {
        // The result is stored before it is delivered, so a subscriber that reads the owner during
        // delivery sees it.
        this.owner.result = result;
        Iterator it = this.owner.listeners.iterator();
        while (it.hasNext()) {
            ((ResultHolder.ResultSubscriber) it.next()).deliver(this.owner.result);
        }
        this.owner.listeners.clear();
        this.owner.pendingRequest = null;
    }
}
