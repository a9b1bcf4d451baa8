package app.messenger;

import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.Iterator;

/**
 * Delivers a single LifecycleDelegate to every waiting subscriber. After that it clears them and the
 * saved state, so later subscribers must read owner.component.
 */
final class ResultDispatcher implements OnDelegateCreatedListener {
    private final ResultHolder owner;

    ResultDispatcher(ResultHolder owner) {
        this.owner = owner;
    }

    @Override
    public final void onDelegateCreated(LifecycleDelegate result) {
        // The result is stored before it is delivered, so a subscriber that reads the owner during
        // delivery sees it.
        this.owner.component = result;
        Iterator it = this.owner.pendingActions.iterator();
        while (it.hasNext()) {
            ((ResultHolder.ResultSubscriber) it.next()).apply(this.owner.component);
        }
        this.owner.pendingActions.clear();
        this.owner.savedState = null;
    }
}
