/*
 * Shows the detail of one history entry, handing the FastHistoryItem from the intent to a
 * HistoryDetailFragment. onCreate resolves the room's display name for the toolbar header, falling
 * back to the history menu title. applyTheme chooses the toolbar, content and window backgrounds
 * on each resume and configuration change, depending on whether the item is a fire room and on the
 * default theme wallpaper. As on the list screen, a roster ContentObserver active between onStart
 * and onStop restarts loader 1, and its registry replaces historyCache before the detail
 * fragment's adapter is refreshed.
 */
package com.miraria.globalmessenger.ui.screen.messenger.history;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.core.widget.theme.ThemeItemValue;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryItem;
import com.miraria.globalmessenger.provider.ChatRoom;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Locale;
import java.util.Vector;

import app.messenger.ChatDataAccess;
import app.messenger.ChatThemeManager;
import app.messenger.ContactProviderHelper;
import app.messenger.ConnectionAwareActivity;
import app.messenger.RosterMapLoader;
import app.messenger.ProviderFactory;
import app.messenger.ProviderRegistry;

public class FastHistoryDetailActivity extends ConnectionAwareActivity implements HistoryDetailFragment.HistoryHost, LoaderManager.LoaderCallbacks<Vector> {
    private Toolbar toolbar;
    private Handler handler = new Handler();
    private DetailChangeObserver historyObserver = new DetailChangeObserver(handler);
    private TextView titleView;
    private TextView memberText;
    private String roomTitle;
    /**
     * Together with roomTitle and memberCount, this holds the last values drawn in the header,
     * which updateHeader compares against to skip redundant redraws.
     */
    private int badgeCount;
    private TextView badgeView;
    private int memberCount;
    private ViewGroup contentFrame;
    /**
     * Read from the history item in onCreate; it stays false when the intent has no item.
     */
    private boolean isFireRoom;
    private ProviderRegistry historyCache;

    private class DetailChangeObserver extends ContentObserver {
        public DetailChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            getSupportLoaderManager().restartLoader(1, null, FastHistoryDetailActivity.this);
        }
    }

    private void registerObserver() {
        getContentResolver().registerContentObserver(RosterUser.rosterUri, true, historyObserver);
    }

    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(historyObserver);
    }

    private HistoryDetailFragment getDetailFragment() {
        return (HistoryDetailFragment) getSupportFragmentManager().findFragmentByTag("fragment_history_detail_tag");
    }

    private void updateHeader(String title, int badgeCount, int memberCount) {
        // On the first call roomTitle is null, so title.equals(roomTitle) is false and the header
        // is always drawn once; title must be non-null here.
        if (title.equals(roomTitle) && this.badgeCount == badgeCount && this.memberCount == memberCount) {
            return;
        }

        this.roomTitle = title;
        this.badgeCount = badgeCount;
        this.memberCount = memberCount;

        titleView.setText(title);

        // The member count shows only above two, e.g. 5 gives " 5 " followed by the members
        // string, while 2 or fewer hides the view.
        if (memberCount > 2) {
            memberText.setVisibility(View.VISIBLE);
            String memberStr = String.format(Locale.ENGLISH, " %d %s", memberCount, getString(R.string.org_contact_information_members));
            memberText.setText(memberStr);
        } else {
            memberText.setVisibility(View.GONE);
        }

        if (badgeCount > 0) {
            badgeView.setVisibility(View.VISIBLE);
            // Locale.ENGLISH keeps the digits Western whatever the device locale, e.g. 4 gives "
            // (4)".
            String badgeStr = String.format(Locale.ENGLISH, " (%d)", badgeCount);
            badgeView.setText(badgeStr);
        } else {
            badgeView.setVisibility(View.GONE);
        }
    }

    /**
     * There are three outcomes. A fire room gets a fire-colour toolbar and window. A non-fire room
     * with no wallpaper, or a wallpaper equal to the default colour, gets the special toolbar
     * colour. Any other room shows the wallpaper as the window background with a bordered toolbar.
     * When the toolbar is null, the fire room and no-wallpaper branches fall through to the
     * wallpaper path instead.
     */
    public void applyTheme() {
        int defaultColor = ContextCompat.getColor(this, R.color.theme_color_special);

        Point displaySize = HangulViewUtils.getDisplaySize(this);
        ThemeItemValue themeItemValue = ChatThemeManager.getInstance().getChatThemeItemValue(this, "THEME_ID_DEFAULT");
        // Sized to the current display, which is why the theme is reapplied after a configuration
        // change.
        Drawable backgroundDrawable = ChatThemeManager.getInstance().getWallpaperBackgroundDrawable(this, themeItemValue, displaySize.x, displaySize.y);

        boolean isUseDefault = true;
        if (isFireRoom) {
            if (toolbar == null) {
                isUseDefault = true;
            } else {
                toolbar.setBackgroundResource(R.color.fire_room_bg_color);
                contentFrame.setBackgroundColor(defaultColor);
                isUseDefault = false;
                getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(FastHistoryDetailActivity.this, R.color.fire_room_bg_color)));
            }
        } else {
            // A plain ColorDrawable equal to the default colour is treated the same as having no
            // wallpaper.
            if (backgroundDrawable == null || (backgroundDrawable instanceof ColorDrawable && ((ColorDrawable) backgroundDrawable).getColor() == defaultColor)) {
                if (toolbar == null) {
                    isUseDefault = true;
                } else {
                    toolbar.setBackgroundResource(R.color.theme_color_toolbar_special);
                    contentFrame.setBackgroundColor(defaultColor);
                    isUseDefault = false;
                    getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(FastHistoryDetailActivity.this, R.color.theme_color_toolbar_special)));
                }
            } else {
                if (toolbar != null) {
                    toolbar.setBackgroundResource(R.drawable.bg_chat_toolbar_border_color);
                }
                isUseDefault = true;
            }
        }

        if (isUseDefault) {
            // Color 0 is fully transparent, so the window's wallpaper shows through the content
            // frame.
            contentFrame.setBackgroundColor(0);
            getWindow().setBackgroundDrawable(backgroundDrawable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_detail);
        historyCache = new ProviderRegistry();

        contentFrame = findViewById(R.id.frame_history_detail);
        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        titleView = (TextView) toolbar.findViewById(R.id.tv_chat_title);
        badgeView = (TextView) toolbar.findViewById(R.id.tv_badge);
        memberText = (TextView) toolbar.findViewById(R.id.tv_number_user);

        // Stays empty when the room key is missing or the room is not found, which triggers the
        // fallback title below.
        String title = "";

        String roomKey = getIntent().getStringExtra("BUNDLE_ROOM_KEY");
        if (!TextUtils.isEmpty(roomKey)) {
            ChatRoom room = ChatDataAccess.getInstance().getFullRoomByRoomKey(this, roomKey);
            if (room != null) {
                final FastHistoryDetailActivity activity = this;
                // Member user keys are resolved by querying contacts directly, since historyCache
                // is still empty at this point.
                title = room.getDisplayName(this, new ProviderFactory() {
                    @Override
                    public RosterUser createProvider(String userKey) {
                        return ContactProviderHelper.getInstance().queryContactByUserKey(activity, userKey);
                    }
                });
            }
        }

        // Initial counts of 0 hide both the badge and the member text.
        updateHeader(TextUtils.isEmpty(title) ? getString(R.string.menu_history) : title, 0, 0);

        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(FastHistoryDetailActivity.this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        FastHistoryItem item = getIntent().getParcelableExtra("bundle_key_history");
        if (item != null) {
            // Set here, before onResume calls applyTheme, so the first theme pass already knows
            // the room kind.
            isFireRoom = item.isFireRoom();
        }

        // Only on first creation, since a recreated activity gets the fragment back under its tag;
        // item may be null and is passed along as is.
        if (savedInstanceState == null) {
            HistoryDetailFragment fragment = HistoryDetailFragment.newInstance(item);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_history_detail, fragment, "fragment_history_detail_tag").commit();
        }
    }

    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {
        return new RosterMapLoader<>(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, after onCreate has set isFireRoom.
        applyTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerObserver();
        // Starts a fresh roster load each time the screen starts, covering changes made while the
        // observer was unregistered.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterObserver();
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    /**
     * Lets the detail fragment resolve a user key against the loaded roster.
     */
    public RosterUser getCachedItem(String userKey) {
        return historyCache != null ? historyCache.find(userKey) : null;
    }

    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector vector) {
        //Action when load history cache completely
        ProviderRegistry database = (ProviderRegistry) vector.get(0);
        // Cleared before copying so removed users do not stay cached; a null registry at index 0
        // leaves the cache empty.
        historyCache.clear();
        if (database != null) {
            historyCache.putAll(database);
        }

        //Refresh list if list fragment avaiable
        HistoryDetailFragment fragment = getDetailFragment();
        if (fragment != null) {
            // The adapter is refreshed so rows can pick up names from the new cache.
            fragment.refreshAdapter();
        }
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    public static void start(Context context, String roomKey, FastHistoryItem item) {
        Bundle args = new Bundle();
        // The item is stored as a Parcelable under "bundle_key_history", the key onCreate reads it
        // back from.
        args.putParcelable("bundle_key_history", item);
        args.putString("BUNDLE_ROOM_KEY", roomKey);
        startWithBundle(context, args);
    }

    private static void startWithBundle(Context context, Bundle args) {
        Intent intent = new Intent(context, FastHistoryDetailActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }
}
