/*
 * Lets the user send their position. onCreate builds a text view and a send button in code, reads
 * the newest last-known fix the device holds, and turns it into a maps link. Send returns that
 * link as the result extra and closes the screen; with no fix it only shows a toast and stays
 * open. Callers open the screen with start() and read the answer through getResultLocation.
 */
package com.miraria.globalmessenger.ui.screen.messenger.googlemap;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.miraria.bravotalk.R;

import java.util.Locale;

/**
 * Picks the user's position to share in a chat: shows the last position known to the device and
 * returns it as a map link ("b_k_location") for the room to send as a text message.
 */
public class MyGoogleMapActivity extends AppCompatActivity {
    private static final String EXTRA_LOCATION = "b_k_location";
    /**
     * Stays null until a fix is found; the send button checks it before returning a result.
     */
    private String location;

    public static void start(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, MyGoogleMapActivity.class), requestCode);
    }

    /** The link chosen, or null when nothing was chosen. */
    public static String getResultLocation(Intent data) {
        return data != null ? data.getStringExtra(EXTRA_LOCATION) : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        TextView positionView = new TextView(this);
        Button sendButton = new Button(this);
        sendButton.setText(R.string.common_sent);
        root.addView(positionView);
        root.addView(sendButton);
        setContentView(root);

        Location last = lastKnownLocation(this);
        if (last != null) {
            // Locale.ENGLISH keeps a dot as the decimal mark whatever the device language. %f
            // writes six decimals, so 37.5665 and 126.978 become "...?q=37.566500,126.978000".
            location = String.format(Locale.ENGLISH, "https://maps.google.com/?q=%f,%f", last.getLatitude(), last.getLongitude());
            positionView.setText(location);
        } else {
            // With no fix, this fallback text is shown instead of a link.
            positionView.setText(R.string.kb_location);
        }
        sendButton.setOnClickListener(v -> {
            if (location == null) {
                // Nothing is returned; the screen stays open.
                Toast.makeText(this, R.string.err_login_network_error, Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_LOCATION, location));
            finish();
        });
    }

    private static Location lastKnownLocation(Context context) {
        // Either the fine or the coarse permission is enough. With neither, no position is read.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        // Only enabled providers are asked, and the fix with the latest time wins, so an older GPS
        // fix loses to a fresher network one.
        for (String provider : manager.getProviders(true)) {
            Location l = manager.getLastKnownLocation(provider);
            if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
        }
        return best;
    }
}
