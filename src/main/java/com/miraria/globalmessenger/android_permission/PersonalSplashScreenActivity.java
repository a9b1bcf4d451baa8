/*
 * Stores the one-time personal information agreement in the default shared preferences; isAgreed
 * reads it back for other code, and the agree button writes it before handing over to
 * SplashActivity.
 */
package com.miraria.globalmessenger.android_permission;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.ui.screen.messenger.SplashActivity;

/**
 * Tells the user once how personal information is handled. Agreeing is stored and the start
 * goes on through the splash; leaving closes the app without agreeing.
 */
public class PersonalSplashScreenActivity extends AppCompatActivity {
    /**
     * Changing this key makes every user appear not to have agreed, since isAgreed defaults to
     * false.
     */
    private static final String PREF_AGREED = "pref_personal_information_agreed";

    public static boolean isAgreed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREF_AGREED, false);
    }

    public static void setAgreed(Context context, boolean agreed) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // isAgreed returns the new value immediately.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(PREF_AGREED, agreed).apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_notice);
        ((TextView) findViewById(R.id.tv_name)).setText(R.string.app_name);
        ((TextView) findViewById(R.id.tv_message)).setText(R.string.splash_personal_message);
        Button agree = findViewById(R.id.bt_next);
        agree.setText(R.string.splash_personal_agree);
        agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored before the splash starts, so the agreement is already readable by the
                // time the splash runs.
                setAgreed(PersonalSplashScreenActivity.this, true);
                SplashActivity.start(PersonalSplashScreenActivity.this);
                finish();
            }
        });
    }
}
