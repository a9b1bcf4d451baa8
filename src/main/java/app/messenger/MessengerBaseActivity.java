/*
 * A common base activity that reports every user interaction to AuthSession as fresh activity.
 * Screens that extend it keep the lock's idle timer reset.
 */
package app.messenger;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the messenger's screens. Every touch or key press counts as activity for the app lock,
 * so the auto-lock timeout runs from the last interaction on any screen.
 */
public abstract class MessengerBaseActivity extends AppCompatActivity {

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        AuthSession.getInstance(this).updateActivityTime();
    }
}
