/*
 * Holds the context passed in at construction and returns it unchanged; the constructor is
 * package-private.
 */
package app.messenger;

import android.content.Context;

/**
 * The process-wide manager ManagerHolder hands out; it keeps the application context for the
 * helpers that ask it for one.
 */
public class AppManager {
    private final Context context;

    AppManager(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
