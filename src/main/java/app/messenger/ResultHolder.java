package app.messenger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.ConnectionErrorMessages;
import com.google.android.gms.dynamic.LifecycleDelegate;
import com.google.android.gms.dynamic.OnDelegateCreatedListener;

import java.util.LinkedList;

/**
 * Forwards life-cycle events to the {@link LifecycleDelegate} once it is available and queues the
 * pending actions until then.
 */
public abstract class ResultHolder<T extends LifecycleDelegate> {

    /**
     * Actions waiting for the component, kept in call order. runOrQueue creates the list, so it
     * stays null until the first action is queued.
     */
    LinkedList<ResultSubscriber> pendingActions;
    private final OnDelegateCreatedListener<T> componentListener;
    T component;

    Bundle savedState;

    public ResultHolder() {
        // The same listener instance is handed to every setupComponent call.
        componentListener = new ResultDispatcher(this);
    }

    /**
     * Show error for users.
     */
    public static void createErrorView(FrameLayout parent) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        Context context = parent.getContext();
        int errorCode = apiAvailability.isGooglePlayServicesAvailable(context);
        String errorString = ConnectionErrorMessages.getErrorMessage(context, errorCode);

        String buttonText = ConnectionErrorMessages.getErrorDialogButtonMessage(context, errorCode);

        LinearLayout linearLayout = new LinearLayout(parent.getContext());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        parent.addView(linearLayout);

        TextView errorMessage = new TextView(parent.getContext());
        errorMessage.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        errorMessage.setText(errorString);
        linearLayout.addView(errorMessage);

        // The button is added only when an intent is returned for the error code; otherwise only
        // the message is shown.
        Intent intent = apiAvailability.getErrorResolutionIntent(context, errorCode, null);
        if (intent != null) {
            Button button = new Button(context);
            // A fixed platform id lets the button be found by id.
            button.setId(android.R.id.button1);
            button.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
            ));
            button.setText(buttonText);
            linearLayout.addView(button);
            button.setOnClickListener(new ErrorClickListener(context, intent));
        }
    }

    /**
     * Requests the {@link LifecycleDelegate}, which is delivered to the given listener.
     */
    protected abstract void setupComponent(OnDelegateCreatedListener<T> listener);

    public void onPause() {
        if (component != null) {
            component.onPause();
        } else {
            // Without a component, pause is not forwarded; it drops queued actions of level 5 and
            // above instead.
            removeActionsAtOrAbove(5);
        }
    }

    public void onLowMemory() {
        if (component != null) {
            component.onLowMemory();
        }
    }

    public T getComponent() {
        return component;
    }

    public void onResume() {
        if (component != null) {
            component.onResume();
        } else {
            // Without a component, resume is queued at level 5, the level that pause drops.
            runOrQueue(null, new ResultSubscriber() {
                @Override
                public void apply(LifecycleDelegate component) {
                    component.onResume();
                }

                @Override
                public int getLevel() {
                    return 5;
                }
            });
        }
    }

    public void onDestroy() {
        // Destroy goes through runOrQueue. When no component exists yet, it is queued and triggers
        // setupComponent.
        runOrQueue(null, new DestroyCallback(this));
    }

    public void onStop() {
        if (component != null) {
            component.onStop();
        } else {
            // Without a component, stop drops queued actions of level 4 and above.
            removeActionsAtOrAbove(4);
        }
    }

    public void onDestroyView() {
        runOrQueue(null, new DestroyViewCallback(this));
    }

    /**
     * Removes actions from the tail while their level is at least the given value, and stops at
     * the first lower one, so earlier actions survive. For example, onStop passes 4, which drops
     * every trailing action of level 4 or more.
     */
    private void removeActionsAtOrAbove(int maxLevel) {
        while (!pendingActions.isEmpty() && pendingActions.getLast().getLevel() >= maxLevel) {
            pendingActions.removeLast();
        }
    }

    /**
     * With a component, the subscriber is applied at once. Otherwise it is queued, the bundle is
     * merged into savedState, and setupComponent is requested again on each call.
     */
    private void runOrQueue(Bundle bundle, ResultSubscriber subscriber) {
        if (component != null) {
            subscriber.apply(component);
            return;
        }

        if (pendingActions == null) {
            pendingActions = new LinkedList<>();
        }

        pendingActions.add(subscriber);

        if (bundle != null) {
            if (savedState == null) {
                // The first bundle is cloned so the caller's bundle is not modified by later
                // merges. Later bundles are merged over it, and their keys win.
                savedState = (Bundle) bundle.clone();
            } else {
                savedState.putAll(bundle);
            }
        }

        setupComponent(componentListener);
    }
    public void onActivityCreated(
        final Activity activity, final Bundle bundle, final Bundle savedInstanceState) {
        runOrQueue(savedInstanceState, new ActivityBundleCallback(
                this, activity, bundle, savedInstanceState));
    }

    public void onCreate(final Bundle bundle) {
        runOrQueue(bundle, new CreateCallback(this, bundle));
    }

    public View createView(
        LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frameLayout = new FrameLayout(inflater.getContext());

        runOrQueue(savedInstanceState, new ViewCallback(
                this, frameLayout, inflater, container, savedInstanceState));

        // Checked after runOrQueue, so the error view is added only if there is still no
        // component.
        if (component == null) {
            showErrorIfUnavailable(frameLayout);
        }

        return frameLayout;
    }

    protected void showErrorIfUnavailable(final FrameLayout container) {
        ResultHolder.createErrorView(container);
    }

    public void onStart() {
        if (component != null) {
            component.onStart();
        } else {
            // Without a component, start is queued at level 4, the level that stop drops.
            runOrQueue(null, new ResultSubscriber() {
                @Override
                public void apply(LifecycleDelegate component) {
                    component.onStart();
                }

                @Override
                public int getLevel() {
                    return 4;
                }
            });
        }
    }

    public void onSaveInstanceState(Bundle bundle) {
        if (component != null) {
            // We have a LifecycleDelegate, let it save its own state.
            component.onSaveInstanceState(bundle);
        } else if (savedState != null) {
            // Pass along the bundle so the state is not lost and can be reapplied if needed.
            bundle.putAll(savedState);
        }
    }

    /**
     * A subscriber to {@link LifecycleDelegate}. To ensure that new life-cycles are triggered in a correct
     * order.
     */
    interface ResultSubscriber {
        void apply(LifecycleDelegate component);

        /**
         * This is the value removeActionsAtOrAbove compares when trimming the queue.
         */
        int getLevel();
    }
}
