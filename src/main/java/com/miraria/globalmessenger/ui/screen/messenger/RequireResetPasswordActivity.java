/*
 * Shows a fixed title, a message passed in the intent and one button that opens the
 * change-password screen and closes this one. Because it is started with SINGLE_TOP, a second
 * start while it is on top reuses this instance, and onNewIntent replaces the message instead of
 * stacking another screen.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.messenger.MessengerBaseActivity;

import com.miraria.bravotalk.R;

/**
 * Shown when the server accepted the login but the password must be changed. The only way on is
 * the change-password screen; back leaves the app rather than skipping the change.
 */
public class RequireResetPasswordActivity extends MessengerBaseActivity {
    private static final String EXTRA_MESSAGE = "com.miraria.globalmessenger.extra.reset_password_message";

    public static void start(Context context, String message) {
        Intent intent = new Intent(context, RequireResetPasswordActivity.class);
        // NEW_TASK lets callers start it from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_notice);
        ((TextView) findViewById(R.id.tv_name)).setText(R.string.require_reset_password_title);
        showMessage(getIntent());
        Button change = findViewById(R.id.bt_next);
        change.setText(R.string.require_reset_password_change);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginActivity.startResetPassword(RequireResetPasswordActivity.this);
                // Finishing after the start means returning from the password screen does not land
                // here again.
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        showMessage(intent);
    }

    private void showMessage(Intent intent) {
        ((TextView) findViewById(R.id.tv_message)).setText(intent.getStringExtra(EXTRA_MESSAGE));
    }

    @Override
    public void onBackPressed() {
        // Sends the whole task to the background instead of finishing, so this screen is still
        // shown when the app comes back.
        moveTaskToBack(true);
    }
}
