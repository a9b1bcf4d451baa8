/*
 * Unlocks by fingerprint or by typed password, and both paths end in unlock, which clears the lock
 * in AuthSession, returns RESULT_OK and finishes. The fingerprint listener is attached in onResume
 * only while the state host is active, and removed and stopped in onPause, so a sensor session
 * lasts only while the screen is in front.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.garteno.digital_authentication.provider.DigitalLogin;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.AuthSession;
import app.messenger.Priority;
import app.messenger.StateListenerHost;
import app.messenger.StorageInfo;

/**
 * The app lock screen, put over a screen when the lock asks for authentication. It unlocks with
 * a fingerprint or with the account's password; back sends the app to the background instead of
 * showing the locked screen.
 */
public class FingerAuthenticateActivity extends AppCompatActivity {
    private TextView statusText;
    private EditText passwordInput;
    /**
     * A failure with a name shows that name as the status; a failure without one leaves the status
     * text as it was.
     */
    private final StateListenerHost.StateListener fingerListener = new StateListenerHost.StateListener() {
        @Override
        public void onEvent(boolean success, StorageInfo info, Priority priority) {
            if (success) {
                unlock();
            } else if (info != null && !TextUtils.isEmpty(info.getName())) {
                statusText.setText(info.getName());
            }
        }
    };

    public static void launch(Activity activity) {
        Intent intent = new Intent(activity, FingerAuthenticateActivity.class);
        // Brings an existing lock screen forward instead of stacking another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        // No transition animation, so the lock appears at once.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finger_authenticate);
        statusText = findViewById(R.id.tv_status);
        passwordInput = findViewById(R.id.ed_password);
        findViewById(R.id.bt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPasswordCorrect(passwordInput.getText().toString())) {
                    unlock();
                } else {
                    // A wrong entry clears the field for the next try.
                    passwordInput.setText("");
                    statusText.setText(R.string.finger_authenticate_wrong_pin);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the state host is inactive, only the password path is offered.
        if (AuthSession.getInstance(this).getStateHost().isActive()) {
            AuthSession.getInstance(this).getStateHost().authenticate(fingerListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AuthSession.getInstance(this).getStateHost().removeListener(fingerListener);
        AuthSession.getInstance(this).getStateHost().stop();
    }

    /**
     * The password kept with the lock's login is compared first; without one the account's last
     * password is used.
     */
    private boolean isPasswordCorrect(String entered) {
        // An empty entry is always rejected, whatever the expected password is.
        if (TextUtils.isEmpty(entered)) {
            return false;
        }
        DigitalLogin login = AuthSession.getInstance(this).getSession();
        String expected = login != null && !TextUtils.isEmpty(login.getPassword())
                ? login.getPassword() : SessionUtil.getLastPassword(this);
        // Exact, case-sensitive comparison; a null expected value never matches.
        return entered.equals(expected);
    }

    private void unlock() {
        // The session is unlocked before finishing, so the screen beneath sees it unlocked.
        AuthSession.getInstance(this).unlock();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The lock screen stays on top of the task and is shown again when the app returns.
        moveTaskToBack(true);
    }
}
