/*
 * Opens one of three survey web forms for a fire chat room, filled in with the room's fire code
 * and GPS position. start packs the room key and survey type into the intent extras. getUrl reads
 * them back, looks up the room, sets its display name as the title and builds the matching link,
 * or returns null.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.survey;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Locale;

import app.messenger.FiremanWebActivity;
import app.messenger.ChatDataAccess;
import app.messenger.ContactProviderHelper;
import app.messenger.ProviderFactory;

public class SurveyWebViewActivity extends FiremanWebActivity {
    /**
     * The type selects the form in getUrl. Only 1, 2 or 3 produce a page to load.
     */
    public static void start(Context context, String roomKey, int type) {
        Intent intent = new Intent(context, SurveyWebViewActivity.class);
        Bundle b = new Bundle();
        b.putString("BUNDLE_ROOM_KEY", roomKey);
        b.putInt("BUNDLE_SURVEY_TYPE", type);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getUrl() {
        String link = null;
        final String roomKey = getIntent().getStringExtra("BUNDLE_ROOM_KEY");
        // A missing extra gives -1, which matches no form, so the link stays null.
        int type = getIntent().getIntExtra("BUNDLE_SURVEY_TYPE", -1);
        ChatRoom room = ChatDataAccess.getInstance().findRoomByRoomKey(this, roomKey);
        // An unknown room key yields null and leaves the title unchanged.
        if (room != null) {
            setTitle(room.getDisplayName(this, new ProviderFactory() {
                @Override
                public RosterUser createProvider(String userKey) {
                    // Lets the room resolve member user keys to contacts when it builds its
                    // display name.
                    return ContactProviderHelper.getInstance().queryContactByUserKey(SurveyWebViewActivity.this, userKey);
                }
            }, ""));
            String fireCode = room.getFireCode();
            String gpsLat = room.getFireGpsLatitude();
            String gpsLng = room.getFireGpsLongitude();

            // All three values must be non-empty, or no link is made. They fill str1, str2 and
            // str3 in that order, so code F1 at 37.5, 127.0 gives str1=F1&str2=37.5&str3=127.0.
            if (!TextUtils.isEmpty(fireCode) && !TextUtils.isEmpty(gpsLat) && !TextUtils.isEmpty(gpsLng)) {
                if (type == 1) {
                    link = String.format(Locale.ENGLISH, "https://forms.example/mobile/ffw.asp?str1=%s&str2=%s&str3=%s", fireCode, gpsLat, gpsLng);
                } else if (type == 2) {
                    link = String.format(Locale.ENGLISH, "https://forms.example/mobile/tpm.asp?str1=%s&str2=%s&str3=%s", fireCode, gpsLat, gpsLng);
                } else if (type == 3) {
                    link = String.format(Locale.ENGLISH, "https://forms.example/mobile/dwg.asp?str1=%s&str2=%s&str3=%s", fireCode, gpsLat, gpsLng);
                }
            }
        }
        return link;
    }
}
