/*
 * Sets the shared ChangeState.dirty flag to true on every content change notification, whatever
 * the selfChange value.
 */
package app.messenger;

import android.database.ContentObserver;
import android.os.Handler;

final class FlagContentObserver extends ContentObserver {
    FlagContentObserver(Handler handler) {
        super(null);
    }

    @Override
    public final void onChange(boolean selfChange) {
        ChangeState.dirty.set(true);
    }
}
