/*
 * Hosts BiometricSettingFragment in a toolbar screen and implements its BiometricCallback. The
 * start helpers launch the activity and copy an optional bundle into the intent extras. On first
 * creation onCreate adds the fragment under a tag; after recreation it finds the restored fragment
 * by that tag, so the field points at the live instance that the back button notifies.
 */
package com.miraria.globalmessenger.ui.screen.messenger.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;

import app.messenger.ConnectionAwareActivity;

public class SettingExtensionBiometricActivity extends ConnectionAwareActivity implements BiometricSettingFragment.BiometricCallback {

    private BiometricSettingFragment fragment;

    /**
     * Starts with no extras.
     */
    public static void start(Context context) {
        start(context, null);
    }

    public static void start(Context context, Bundle bundle) {
        Intent intent = new Intent(context, SettingExtensionBiometricActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_status);
        setTitle(getString(R.string.setting_extension_title_biometric));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment is told first, then the activity runs its own back handling; the
                // null check covers a tag lookup that found no fragment.
                if (fragment != null) {
                    fragment.onBackPressed();
                }
                SettingExtensionBiometricActivity.this.onBackPressed();
            }
        });

        // Adding only when there is no saved state avoids stacking a second fragment on top of the
        // one the FragmentManager restores.
        if (savedInstanceState == null) {
            fragment = BiometricSettingFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_status, fragment, "FRAGMENT_BIOMETRIC_TAG").commit();;
        } else {
            fragment = (BiometricSettingFragment) getSupportFragmentManager().findFragmentByTag("FRAGMENT_BIOMETRIC_TAG");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
