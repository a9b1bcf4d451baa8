/*
 * Turns every observed content change, self-triggered or not, into a call to Flag.markChanged.
 */
package app.messenger;

import android.database.ContentObserver;
import android.os.Handler;

final class SettingsObserver extends ContentObserver {

    SettingsObserver(SettingsCallback settingsCallback, Handler handler) {
        super(null);
    }

    @Override
    public final void onChange(boolean selfChange) {
        Flag.markChanged();
    }
    
}
