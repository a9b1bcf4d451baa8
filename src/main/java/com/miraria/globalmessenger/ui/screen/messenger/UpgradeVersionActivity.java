/*
 * Tells the user an app update is wanted. start() carries the server's message, and onCreate fills
 * the start-notice layout with a title, that message and two buttons. onNewIntent replaces the
 * message when the screen is started again while it is on top. "Update" opens the app's store page
 * and closes; "later" only closes.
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
import com.miraria.globalmessenger.util.AppUtil;

/**
 * Shown when the server accepted the login but asks for a newer app version: shows the server's
 * message and offers the store page or later.
 */
public class UpgradeVersionActivity extends MessengerBaseActivity {
    private static final String EXTRA_MESSAGE = "com.miraria.globalmessenger.extra.upgrade_message";

    public static void start(Context context, String message) {
        Intent intent = new Intent(context, UpgradeVersionActivity.class);
        // NEW_TASK lets callers that are not activities, such as a service, start this screen.
        // SINGLE_TOP makes a repeat start reach the open instance through onNewIntent instead of
        // stacking a copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_notice);
        ((TextView) findViewById(R.id.tv_name)).setText(R.string.upgrade_version_title);
        showMessage(getIntent());
        // The layout's first button is reused as "update".
        Button update = findViewById(R.id.bt_next);
        update.setText(R.string.upgrade_version_update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtil.openMarket(UpgradeVersionActivity.this, getPackageName());
                finish();
            }
        });
        Button later = findViewById(R.id.bt_exit);
        // The layout's second button is reused as "later" and must be made visible.
        later.setVisibility(View.VISIBLE);
        later.setText(R.string.common_later);
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A message from a repeat start replaces the one shown.
        showMessage(intent);
    }

    private void showMessage(Intent intent) {
        ((TextView) findViewById(R.id.tv_message)).setText(intent.getStringExtra(EXTRA_MESSAGE));
    }
}
