/*
 * Lets the user choose their own presence status. start() opens the screen with the user's key and
 * current status, onCreate restores both and adds StatusFragment, and the fragment reports a pick
 * through onStatusSelected. That callback stores the pick, passes it with the user key to
 * MessengerCenterService.changeUserStatus and closes the screen. userKey and currentStatus survive
 * recreation through onSaveInstanceState.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.PresenceStatus2;

import app.messenger.ConnectionAwareActivity;

/**
 * Screen where the user picks their own presence status; it hosts StatusFragment and, once a
 * status is picked, sends it to the messenger service and closes.
 */
public class StatusActivity extends ConnectionAwareActivity implements StatusFragment.StatusListener {
    /**
     * These extra keys double as the saved-state keys, so onCreate reads launch extras and saved
     * state the same way.
     */
    private static final String EXTRA_USER_KEY = "b_ext_u_k";
    private static final String EXTRA_STATUS = "b_ext_status";

    private String userKey;
    private int currentStatus;

    public static void start(Context context, String userKey, int currentStatus) {
        Intent intent = new Intent(context, StatusActivity.class);
        intent.putExtra(EXTRA_USER_KEY, userKey);
        intent.putExtra(EXTRA_STATUS, currentStatus);
        context.startActivity(intent);
    }

    /** The status shown as selected: the one the screen was opened with, or the last one picked. */
    public int getCurrentStatus() {
        return currentStatus;
    }

    @Override
    public void onStatusSelected(int status) {
        currentStatus = status;
        MessengerCenterService.changeUserStatus(this, userKey, status);
        finish();
    }

    /**
     * This screen does not react to connection changes.
     */
    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(getString(R.string.setting_list_title));

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        toolbar.setNavigationIcon(getDrawerToggleDelegate().getThemeUpIndicator());
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Saved state wins over the launch extras, so after recreation the values from
        // onSaveInstanceState are used. With neither source, the user key is null and the status
        // falls back to the ordinal of available.
        Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        userKey = source != null ? source.getString(EXTRA_USER_KEY) : null;
        currentStatus = source != null ? source.getInt(EXTRA_STATUS, PresenceStatus2.available.ordinal())
                : PresenceStatus2.available.ordinal();
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores the fragment it already holds, and adding again would stack a second
        // StatusFragment in frame_status.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.frame_status, StatusFragment.newInstance(null), "fragment_status_tag")
                    .commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(EXTRA_USER_KEY, userKey);
        outState.putInt(EXTRA_STATUS, currentStatus);
    }
}
