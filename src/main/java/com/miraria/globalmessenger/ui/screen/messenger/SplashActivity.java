/*
 * Waits SPLASH_DELAY_MS after each resume, then picks one next screen and finishes itself. The
 * delayed task is posted in onResume and removed in onPause, so leaving during the wait cancels
 * routing and coming back restarts the full delay. The checks run in a fixed order, agreement,
 * then permissions, then the session, and the first failing gate decides where the user goes.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.android_permission.PermissionSplashScreenActivity;
import com.miraria.globalmessenger.android_permission.PermissionUtils;
import com.miraria.globalmessenger.android_permission.PersonalSplashScreenActivity;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.util.SessionUtil;

import app.messenger.AccountStore;

/**
 * The launcher. Shows the splash for a moment, then sends the user on: first to the personal
 * information notice until it is agreed to, then to the permission screen until the required
 * permissions are granted, then to Home when a stored account is still logged in with auto login
 * on, else to the login screen (which logs in by itself from the stored credentials when auto
 * login is on).
 */
public class SplashActivity extends AppCompatActivity {
    static final long SPLASH_DELAY_MS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable routeTask = new Runnable() {
        @Override
        public void run() {
            route();
        }
    };

    public static void start(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        // CLEAR_TOP removes activities that sit above an existing SplashActivity in the task, so
        // routing starts over from a single splash.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(routeTask, SPLASH_DELAY_MS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(routeTask);
    }

    void route() {
        // Stops a delayed run from starting another screen once this activity is already
        // finishing.
        if (isFinishing()) {
            return;
        }
        if (!PersonalSplashScreenActivity.isAgreed(this)) {
            startActivity(new Intent(this, PersonalSplashScreenActivity.class));
        } else if (!PermissionUtils.hasAllPermissionsGranted(this)) {
            startActivity(new Intent(this, PermissionSplashScreenActivity.class));
        } else if (AccountStore.findActive(this) != null && SessionUtil.isLoggedIn(this) && SessionUtil.isAutoLogin(this)) {
            MessengerCenterService.startIfAllowed(this);
            HomeActivity.start(this);
        } else {
            LoginActivity.startLogin(this, false);
        }
        // Finished in every branch, so back from the next screen never returns to the splash.
        finish();
    }
}
