/*
 * Opens the car-status web page for one chat room. launch puts the room key into the intent
 * extras, and the getUrl override reads it back. getUrl builds the address from that key plus the
 * session's last domain and login key, and returns null when the room is not found locally.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.carstatus;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Locale;

import app.messenger.ChatDataAccess;
import app.messenger.FiremanWebActivity;

public class CarStatusWebViewActivity extends FiremanWebActivity {

    public static void launch(Context context, String roomKey) {

        Intent intent = new Intent(context, CarStatusWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BUNDLE_ROOM_KEY", roomKey);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected String getUrl() {
        String roomKey = getIntent().getStringExtra("BUNDLE_ROOM_KEY");
        // A room key with no matching local room produces a null URL instead of an address.
        if (ChatDataAccess.getInstance().findRoomByRoomKey(this, roomKey) == null) {
            return null;
        }
        String domain = SessionUtil.getLastDomain(this);
        String loginKey = SessionUtil.getLoginKey(this);
        return String.format(Locale.ENGLISH, "%s%s/ngw/fireman/patient/view_car_status/?room_key=%s&login_key=%s", "https://", domain, roomKey, loginKey);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.fireman_car_status));
    }
}
