/*
 * Shows the detail of one history room. It reads a HistoryItem from the launching intent and
 * passes its uuid to HistoryDetailFragment, and it keeps a toolbar header with a title, a member
 * count and an item badge. As in the list screen, loader id 1 fills a roster lookup map on start
 * and on each change under RosterUser.rosterUri, then tells the fragment to redraw. Window and
 * toolbar backgrounds come from the default chat theme's wallpaper and are reapplied on each
 * resume and configuration change.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import com.miraria.globalmessenger.model.history.HistoryItem;
import com.miraria.globalmessenger.provider.RosterUser;

import java.util.Locale;
import java.util.Vector;

import app.messenger.ChatThemeManager;
import app.messenger.ConnectionAwareActivity;
import app.messenger.ProviderRegistry;
import app.messenger.RosterMapLoader;

public class HistoryDetailActivity extends ConnectionAwareActivity implements HistoryDetailFragment.HistoryDetailListener,
        LoaderManager.LoaderCallbacks<Vector> {

    private Toolbar toolbar;

    private ViewGroup frameContainer;

    private TextView titleView;
    private TextView memberCountView;
    private TextView badgeView;
    /**
     * Cached header values; updateHeader compares against these to skip redundant view updates.
     */
    private String title;
    private int badgeCount;
    private int memberCount;

    private Handler handler = new Handler();

    /**
     * Bound to a handler created with the activity, so reload requests arrive on the thread that
     * constructed it.
     */
    private HistoryDetailObserver observer = new HistoryDetailObserver(handler);

    private ProviderRegistry filterMap;

    private class HistoryDetailObserver extends ContentObserver {

        public HistoryDetailObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            getSupportLoaderManager().restartLoader(1, null, HistoryDetailActivity.this);
        }
    }

    /**
     * Redraws only when the title, item count or member count differs from the cache. On the first
     * call from onCreate the cached title is null, so equals fails and the header is drawn. The
     * title must be non-null, since equals is called on it. Example: memberCount 3 and itemCount 5
     * show " 3 <members label>" and " (5)". A count of 2 hides the member text, and a count of 0
     * hides the badge.
     */
    private void updateHeader(String title, int itemCount, int memberCount) {
        if (!title.equals(this.title) || this.badgeCount != itemCount || this.memberCount != memberCount) {
            this.title = title;
            this.badgeCount = itemCount;
            this.memberCount = memberCount;

            titleView.setText(title);
            if (memberCount > 2) {
                memberCountView.setVisibility(View.VISIBLE);
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
                String memberCountText = String.format(Locale.ENGLISH, " %d %s", memberCount, getString(R.string.org_contact_information_members));

                memberCountView.setText(memberCountText);
            } else {
                memberCountView.setVisibility(View.GONE);
            }

            if (itemCount > 0) {
                badgeView.setVisibility(View.VISIBLE);
                StringBuilder stringBuilder = new StringBuilder();
                String countText = String.format(Locale.ENGLISH, " (%d)", itemCount);

                stringBuilder.append(countText);
                badgeView.setText(stringBuilder.toString());
            } else {
                badgeView.setVisibility(View.GONE);
            }
        }
    }

    private void registerObserver() {
        getContentResolver().registerContentObserver(RosterUser.rosterUri, true, observer);
    }

    private HistoryDetailFragment findHistoryDetailFragment() {
        return (HistoryDetailFragment) getSupportFragmentManager().findFragmentByTag("fragment_history_detail_tag");
    }

    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Loads the default theme's wallpaper scaled to the display size. A missing wallpaper, or a
     * plain color equal to theme_color_special, counts as no wallpaper: the toolbar, container and
     * window get the fixed special colors. Otherwise the toolbar gets a border drawable, and the
     * container is made transparent so the wallpaper set on the window shows through.
     */
    public void applyTheme() {
        int defaultColor = ContextCompat.getColor(this, R.color.theme_color_special);
        ThemeItemValue themeItemValue;
        Drawable backgroundDrawable;
        boolean needChangeBackground = true;
        Point point = HangulViewUtils.getDisplaySize(this);

        themeItemValue = ChatThemeManager.getInstance().getChatThemeItemValue(this, "THEME_ID_DEFAULT");

        backgroundDrawable = ChatThemeManager.getInstance().getWallpaperBackgroundDrawable(this, themeItemValue, point.x, point.y);
        if (backgroundDrawable == null || (backgroundDrawable instanceof ColorDrawable && ((ColorDrawable) backgroundDrawable).getColor() == defaultColor)) {
            if (toolbar != null) {
                toolbar.setBackgroundResource(R.color.theme_color_toolbar_special);
                frameContainer.setBackgroundColor(defaultColor);
                getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.theme_color_toolbar_special)));
                // The flag is cleared only when the toolbar exists. With no toolbar, the window
                // still receives backgroundDrawable below, even when it is null.
                needChangeBackground = false;
            }
        } else {
            if (toolbar != null) toolbar.setBackgroundResource(R.drawable.bg_chat_toolbar_border_color);
        }

        if (needChangeBackground) {
            frameContainer.setBackgroundColor(Color.TRANSPARENT);
            getWindow().setBackgroundDrawable(backgroundDrawable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Display size can change with the configuration, so the wallpaper is rebuilt for the new
        // width and height.
        applyTheme();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history_detail);

        filterMap = new ProviderRegistry();

        setTitle(getString(R.string.menu_history));

        frameContainer = findViewById(R.id.frame_history_detail);

        toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        titleView = toolbar.findViewById(R.id.tv_chat_title);
        badgeView = toolbar.findViewById(R.id.tv_badge);
        memberCountView = toolbar.findViewById(R.id.tv_number_user);

        updateHeader(getString(R.string.menu_history), 0, 0);

        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // get roomId
        HistoryItem historyItem = getIntent().getParcelableExtra("bundle_key_history");
        // With no history item in the intent, the fragment gets an empty room id.
        String roomId = (historyItem != null) ? historyItem.getUuid() : "";

        if (savedInstanceState == null) {
            // Added only on first creation; after recreation the fragment manager restores the
            // tagged fragment.
            HistoryDetailFragment historyDetailFragment = HistoryDetailFragment.newInstance(roomId);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_history_detail, historyDetailFragment, "fragment_history_detail_tag").commit();
        }

        // Default colors shown until applyTheme runs in onResume and overwrites them.
        toolbar.setBackgroundResource(R.color.ht_common_toolbar_color_default);
        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.theme_color_default)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        applyTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerObserver();
        // Reloads on every start because the observer was unregistered while stopped.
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

    public RosterUser getFilterItem(String key) {
        if (filterMap != null) {
            return filterMap.find(key);
        }
        return null;
    }

    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {
        return new RosterMapLoader<>(this);
    }

    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector result) {
        // Same refresh as the list screen: clear, copy the first result element if non-null, then
        // let the fragment re-read names through getFilterItem.
        filterMap.clear();
        ProviderRegistry rostetUserMap = (ProviderRegistry) result.get(0);
        if (rostetUserMap != null) {
            filterMap.putAll(rostetUserMap);
        }
        HistoryDetailFragment historyDetailFragment = findHistoryDetailFragment();
        if (historyDetailFragment != null) {
            historyDetailFragment.notifyAdapter();
        }
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    public static void startWithItem(Context context, HistoryItem item) {
        Bundle args = new Bundle();
        // Stored under the same key that onCreate reads to find the room id.
        args.putParcelable("bundle_key_history", item);
        start(context, args);
    }

    public static void start(Context context, Bundle args) {
        Intent intent = new Intent(context, HistoryDetailActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }
}
