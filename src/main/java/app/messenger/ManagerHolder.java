/*
 * Lazily creates one shared AppManager and hands it out. Creation is synchronized on the single
 * holder instance, and the manager receives the application context when one is available rather
 * than the caller's context.
 */
package app.messenger;

import android.content.Context;

public class ManagerHolder {

    private AppManager manager = null;

    private final synchronized AppManager createManager(Context context) {
        if (manager == null) {
            Context appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
            manager = new AppManager(appContext);
        }
        return manager;
    }

    private static ManagerHolder instance = new ManagerHolder();

    public static AppManager getManager(Context context) {
        return instance.createManager(context);
    }
}
