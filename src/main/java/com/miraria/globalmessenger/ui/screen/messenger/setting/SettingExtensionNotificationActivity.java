/*
 * Hosts the notification settings screen and keeps it up to date with the stored push settings. On
 * API 26 and later it shows NotificationSettingFragment, and below that
 * NotificationSettingFragment2; both sit under one tag, so only one of the two fields is ever set.
 * The list is refreshed on onStart, when the push notification count preference changes (listener
 * registered from onStart to onStop), and when a fragment reports onSettingsChanged. Fragment
 * callbacks route push keywords to their own activity and the notification dialog to a dialog
 * fragment.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.util.PreferenceStore;

import app.messenger.ConnectionAwareActivity;
import app.messenger.NotificationDialogFragment;

public class SettingExtensionNotificationActivity extends ConnectionAwareActivity implements NotificationSettingFragment2.NotificationSettingListener, NotificationDialogFragment.NotificationDialogListener, NotificationSettingFragment.NotificationCallback {

    /**
     * Reacts only to the "PREF_PUSH_NOTIFICATION_COUNT" key; changes to other keys are ignored.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if ("PREF_PUSH_NOTIFICATION_COUNT".equals(key)) {
                if (null != legacyNotificationFragment) {
                    legacyNotificationFragment.refreshList();
                }
                if (null != channelNotificationFragment) {
                    channelNotificationFragment.refreshList();
                }
            }
        }
    };

    /**
     * Exactly one of these two fields is non-null, depending on the API level, which is why every
     * use is null-checked.
     */
    private NotificationSettingFragment2 legacyNotificationFragment;
    private NotificationSettingFragment channelNotificationFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(getString(R.string.setting_extension_title_notifications));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whichever fragment is present gets the back press before the activity handles
                // it.
                if (null != legacyNotificationFragment) {
                    legacyNotificationFragment.onBackPressed();
                }
                if (null != channelNotificationFragment) {
                    channelNotificationFragment.onBackPressed();
                }
                onBackPressed();
            }
        });

        if (savedInstanceState == null) {
            // Both branches use the same tag. The restore branch runs the same API-level test, so
            // on the same device the cast matches the fragment class that was added.
            if (Build.VERSION.SDK_INT >= 26) {
                channelNotificationFragment = NotificationSettingFragment.newInstance((Bundle) null);
                getSupportFragmentManager().beginTransaction().add(R.id.frame_status, channelNotificationFragment, "fragment_notification_tag").commit();

            } else {
                legacyNotificationFragment = NotificationSettingFragment2.newInstance((Bundle) null);
                getSupportFragmentManager().beginTransaction().add(R.id.frame_status, legacyNotificationFragment, "fragment_notification_tag").commit();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 26) {
                channelNotificationFragment = (NotificationSettingFragment) getSupportFragmentManager().findFragmentByTag("fragment_notification_tag");
            } else {
                legacyNotificationFragment = (NotificationSettingFragment2) getSupportFragmentManager().findFragmentByTag("fragment_notification_tag");
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits updates to the visible period; the
        // refresh right after picks up any changes made while the listener was off.
        PreferenceStore.registerListener(this, preferenceListener);

        if (null != legacyNotificationFragment) {
            legacyNotificationFragment.refreshList();
        }

        if (null != channelNotificationFragment) {
            channelNotificationFragment.refreshList();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        PreferenceStore.unregisterListener(this, preferenceListener);
    }

    public static void launch(Context context) {
        // Starts the screen with no extras.
        launch(context, null);
    }

    public static void launch(Context context, Bundle args) {
        Intent intent = new Intent(context, SettingExtensionNotificationActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    @Override
    public void openPushKeywordSettings() {
        // Push keywords are edited in a separate activity, not in a fragment inside this
        // container.
        SettingExtensionPushKeywordActivity.launch(this);
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
    }

    @Override
    public void onShowNotificationDialog() {
        NotificationDialogFragment.getInstance().showDialog(getSupportFragmentManager());
    }

    @Override
    public void onSettingsChanged() {
        // Same refresh as the preference listener, triggered by a fragment callback instead of a
        // stored-value change.
        if (null != legacyNotificationFragment) {
            legacyNotificationFragment.refreshList();
        }

        if (null != channelNotificationFragment) {
            channelNotificationFragment.refreshList();
        }
    }
}
