/*
 * Drives the permission step of the start: the allow button asks for START_PERMISSIONS, and both
 * the permission result and every onResume check the full set, so a grant given here or in the
 * system settings leads to continueStart.
 */
package com.miraria.globalmessenger.android_permission;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.ui.screen.messenger.SplashActivity;

/**
 * Explains the permissions the app needs and asks for them. Once they are all granted the start
 * goes on through the splash; otherwise the screen stays, and the user may ask again or leave.
 */
public class PermissionSplashScreenActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult, so answers to other requests are
     * ignored.
     */
    private static final int REQUEST_REQUIRED_PERMISSIONS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is shared with PersonalSplashScreenActivity; only the texts and button
        // handlers differ.
        setContentView(R.layout.activity_start_notice);
        ((TextView) findViewById(R.id.tv_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_message)).setText(R.string.splash_permission_message);
        Button allow = findViewById(R.id.bt_next);
        allow.setText(R.string.splash_permission_allow);
        allow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityCompat.requestPermissions(PermissionSplashScreenActivity.this,
                        PermissionUtils.START_PERMISSIONS, REQUEST_REQUIRED_PERMISSIONS);
            }
        });
        Button exit = findViewById(R.id.bt_exit);
        // The exit button, made visible for this screen, only closes it and leaves the permissions
        // ungranted.
        exit.setVisibility(View.VISIBLE);
        exit.setText(android.R.string.cancel);
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Permissions granted from the system settings meanwhile let the start go on at once.
        if (PermissionUtils.hasAllPermissionsGranted(this)) {
            continueStart();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A partial grant fails hasAllPermissionsGranted, which checks the same four permissions
        // as START_PERMISSIONS, so the screen stays and the user can press allow again.
        if (requestCode == REQUEST_REQUIRED_PERMISSIONS && PermissionUtils.hasAllPermissionsGranted(this)) {
            continueStart();
        }
    }

    private void continueStart() {
        // After a permission result, onResume also runs and may call this a second time; the first
        // call's finish() makes isFinishing true, so the splash is started only once.
        if (!isFinishing()) {
            SplashActivity.start(this);
            finish();
        }
    }
}
