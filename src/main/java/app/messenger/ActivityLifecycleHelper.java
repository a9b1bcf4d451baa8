/*
 * Adapts the platform's activity lifecycle callbacks to a simpler abstract listener. Subclasses
 * must implement the created, started and resumed events, and the other four events default to
 * no-ops. The helper gets the Application from any Context and creates a private registry only on
 * API 14 and above. On older releases the registry stays null, so register returns false and
 * unregister does nothing. Each registered listener is wrapped in an anonymous platform callback
 * that is registered with the Application and also kept in a set, so unregister can detach every
 * wrapper in one pass.
 */
package app.messenger;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

public class ActivityLifecycleHelper {
    private final Application application;
    private CallbackRegistry registry;

    public ActivityLifecycleHelper(Context context) {
        // The cast assumes the application context is an Application instance; only the
        // application is kept, not the context passed in.
        this.application = (Application) context.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 14) {
            this.registry = new CallbackRegistry(this.application);
        }
    }

    public boolean register(ActivityLifecycleListener listener) {
        CallbackRegistry callbackRegistry = this.registry;
        // Returns false when no registry exists (below API 14), otherwise the registry's answer.
        // Registering the same listener twice creates two separate wrappers, so each of its
        // methods then runs twice per event.
        return callbackRegistry != null && callbackRegistry.registerListener(listener);
    }

    public void unregister() {
        CallbackRegistry callbackRegistry = this.registry;
        if (callbackRegistry != null) {
            // Walks every wrapper stored so far and detaches it from the Application.
            callbackRegistry.unregisterAll();
        }
    }

    public abstract static class ActivityLifecycleListener {
        public abstract void onCreated(Activity p0, Bundle p1);

        public abstract void onStarted(Activity p0);

        public abstract void onResumed(Activity p0);

        public void onPaused(Activity activity) {
        }

        public void onStopped(Activity activity) {
        }

        public void onDestroyed(Activity activity) {
        }

        public void onSaveInstanceState(Activity activity, Bundle bundle) {
        }
    }

    private static class CallbackRegistry {
        /**
         * Each entry is a distinct anonymous object made in registerListener, so the set never
         * merges two registrations, even for the same listener.
         */
        private final Set<Application.ActivityLifecycleCallbacks> callbacks = new HashSet<>();
        private final Application application;

        CallbackRegistry(Application application2) {
            this.application = application2;
        }

        @TargetApi(14)
        private void unregisterAll() {
            for (Application.ActivityLifecycleCallbacks callback : this.callbacks) {
                this.application.unregisterActivityLifecycleCallbacks(callback);
            }
        }

        @TargetApi(14)
        private boolean registerListener(ActivityLifecycleListener listener) {
            if (this.application == null) {
                return false;
            }
            Application.ActivityLifecycleCallbacks callback = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    listener.onCreated(activity, bundle);
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    listener.onStarted(activity);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    listener.onResumed(activity);
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    listener.onPaused(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    listener.onStopped(activity);
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    listener.onDestroyed(activity);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    listener.onSaveInstanceState(activity, bundle);
                }
            };
            // The wrapper is registered first and then remembered, so unregisterAll can find every
            // callback the Application holds from this registry.
            this.application.registerActivityLifecycleCallbacks(callback);
            this.callbacks.add(callback);
            return true;
        }
    }
}
