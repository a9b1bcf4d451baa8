/*
 * Shows the message history list for one room, with a search field in the toolbar and a date
 * filter popup. While the screen is started, a ContentObserver on the roster URI restarts loader
 * 1. The loader's result carries a ProviderRegistry at index 0, which is copied into historyCache,
 * and the list fragment is then refreshed so it can resolve users through getCachedItem. The room
 * key arrives as the "BUNDLE_ROOM_KEY" extra set by launch and is passed to the list fragment, and
 * on to the detail screen when an item is picked. Date picks are forwarded to the filter popup,
 * and the chosen filter is applied to the list fragment through reload.
 */
package com.miraria.globalmessenger.ui.screen.messenger.history;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryItem;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.EditTextClearView;
import com.miraria.globalmessenger.ui.screen.messenger.DateFilterFragment;

import java.util.Vector;

import app.messenger.ConnectionAwareActivity;
import app.messenger.DatePickerFragment;
import app.messenger.RosterMapLoader;
import app.messenger.ParcelItem;
import app.messenger.ProviderRegistry;

public class FastHistoryActivity extends ConnectionAwareActivity implements HistoryListFragment.OnHistorySelectListener, DatePickerFragment.DatePickListener,
        LoaderManager.LoaderCallbacks<Vector>, EditTextClearView.EditTextClearDelegate, DateFilterFragment.FilterListener {
    private Toolbar toolbar;
    private ImageView searchIcon;
    private EditTextClearView searchView;
    private Handler handler = new Handler();
    /**
     * Built when the activity is constructed, so change callbacks are delivered through this
     * Handler on the thread that created the activity.
     */
    private HistoryChangeObserver historyObserver = new HistoryChangeObserver(handler);
    private ViewGroup searchBarGroup;
    private ViewGroup activeSearchGroup;
    /**
     * Roster users by key, replaced as a whole on each loader result; it is empty until the first
     * load finishes.
     */
    private ProviderRegistry historyCache;

    private class HistoryChangeObserver extends ContentObserver {
        public HistoryChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The one-argument callback is routed into the two-argument one so both paths restart
            // the loader the same way.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // restartLoader replaces any load already running under id 1, so a burst of changes
            // ends with a result built from the latest data.
            getSupportLoaderManager().restartLoader(1, null, FastHistoryActivity.this);
        }
    }

    private void registerHistoryObserver() {
        // notifyForDescendants is true, so changes to URIs below rosterUri also trigger a reload.
        getContentResolver().registerContentObserver(RosterUser.rosterUri, true, historyObserver);
    }

    private void unregisterHistoryObserver() {
        getContentResolver().unregisterContentObserver(historyObserver);
    }

    private HistoryListFragment getHistoryListFragment() {
        // This tag must match the one used when onCreate adds the fragment, or every lookup
        // returns null.
        return (HistoryListFragment) getSupportFragmentManager().findFragmentByTag("fragment_history_list_tag");
    }

    private DateFilterFragment getFilterFragment() {
        return (DateFilterFragment) getSupportFragmentManager().findFragmentByTag("fragment_history_filter_tag");
    }

    private void showActiveSearch() {
        searchBarGroup.setVisibility(View.GONE);
        activeSearchGroup.setVisibility(View.VISIBLE);
    }

    private String getRoomKey() {
        // Null when the activity was started without this extra.
        return getIntent().getStringExtra("BUNDLE_ROOM_KEY");
    }

    @Override
    public String getSearchText() {
        return searchView.getSearchText();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the superclass has handled Back, whether that popped the filter popup off the
        // back stack or finished the screen.
        searchView.clearText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        setTitle(getString(R.string.menu_history));

        historyCache = new ProviderRegistry();

        toolbar = findViewById(R.id.search_tool_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        searchBarGroup = (ViewGroup) toolbar.findViewById(R.id.vg_search_bar);
        activeSearchGroup = (ViewGroup) toolbar.findViewById(R.id.vg_search_active);
        searchView = (EditTextClearView) toolbar.findViewById(R.id.edit_clear_view);
        searchView.setDelegate(this);
        // Focus and the keyboard are requested 200 ms later, posted to the view's message queue
        // rather than run during onCreate.
        searchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchView.focusAndShowKeyboard();
            }
        }, 200);

        searchIcon = toolbar.findViewById(R.id.imv_search);
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list refreshes first and the field is emptied afterwards; onSearch follows
                // the same order.
                HistoryListFragment fragment = getHistoryListFragment();
                if (fragment != null) {
                    fragment.refresh();
                }
                searchView.clearText();
            }
        });

        toolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(FastHistoryActivity.this, R.attr.ht_ic_action_back));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The idle search bar is hidden and the active search group shown from the start.
        showActiveSearch();

        // Only on first creation; after recreation the fragment manager restores the fragment
        // under the same tag, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            HistoryListFragment fragment = HistoryListFragment.newInstance(getRoomKey());
            getSupportFragmentManager().beginTransaction().add(R.id.frame_history, fragment, "fragment_history_list_tag").commit();
        }
    }

    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {
        // Every id gets the same roster loader; this screen only uses id 1.
        return new RosterMapLoader<>(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter_open) {
            searchView.clearText();

            HistoryListFragment historyListFragment = getHistoryListFragment();
            if (historyListFragment != null) {
                // The popup opens on the list's current page size, date range and auto refresh
                // setting.
                showFilterFragment("fragment_history_filter_tag", historyListFragment.getPageSize(), historyListFragment.getStartDate(), historyListFragment.getEndDate(), historyListFragment.isAutoRefresh());
            } else {
                // With no list fragment, the popup falls back to page size 7, empty dates and auto
                // refresh on.
                showFilterFragment("fragment_history_filter_tag", 7, "", "", true);
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is only active between onStart and onStop; restarting the loader here picks
        // up changes missed while stopped.
        registerHistoryObserver();
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterHistoryObserver();
    }

    @Override
    protected void onConnected() {

    }

    @Override
    protected void onDisconnected() {

    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    /**
     * Lets the fragments resolve a user key against the loaded roster; null only when the cache
     * object itself is null.
     */
    public RosterUser getCachedItem(String userKey) {
        return historyCache != null ? historyCache.find(userKey) : null;
    }

    @Override
    public void onTextChanged(String title) {

    }

    private void showFilterFragment(String fragmentTag, int pageSize, String startDate, String endDate, boolean autoRefresh) {
        DateFilterFragment filterFragment = DateFilterFragment.newInstance(new ParcelItem(pageSize, startDate, endDate, autoRefresh), true);
        // Replaced into the popup frame and added to the back stack, so Back removes the popup;
        // the tag lets onDatePicked find it.
        getSupportFragmentManager().beginTransaction().replace(R.id.frame_popup_filter, filterFragment, fragmentTag).addToBackStack(null).commit();
    }

    @Override
    public void onSearch(String searchText) {
        HistoryListFragment fragment = getHistoryListFragment();
        if (fragment != null) {
            fragment.refresh();
        }
        searchView.clearText();
    }

    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector vector) {
        //Action when load history cache completely
        ProviderRegistry database = (ProviderRegistry) vector.get(0);
        // Cleared before copying so users gone from the roster do not linger.
        historyCache.clear();
        if (database != null) {
            historyCache.putAll(database);
        }

        //Refresh list if list fragment avaiable
        HistoryListFragment listFragment = getHistoryListFragment();
        if (listFragment != null) {
            listFragment.refreshList();
        }
    }

    @Override
    public void onItemSelected(FastHistoryItem item) {
        // The room key is forwarded with the item so the detail screen can build its title.
        FastHistoryDetailActivity.start(this, getRoomKey(), item);
    }

    @Override
    public void onDatePicked(int fragmentId, int year, int month, int day) {
        DateFilterFragment filterFragment = getFilterFragment();
        if (filterFragment != null) {
            // fragmentId is passed through unchanged so the filter fragment receives the caller's
            // id along with the date.
            filterFragment.applyDate(year, month, day, fragmentId);
        }
    }

    @Override
    public void onFilterSelected(int pageSize, String fromDate, String toDate, boolean autoRefresh) {
        //Update filter
        HistoryListFragment listFragment = getHistoryListFragment();
        if (listFragment != null) {
            // Without a list fragment, the chosen filter is dropped.
            listFragment.reload(pageSize, fromDate, toDate, autoRefresh);
        }
    }

    public static void launch(Context context, String roomKey) {
        Bundle args = new Bundle();
        args.putString("BUNDLE_ROOM_KEY", roomKey);

        startWithBundle(context, args);
    }

    private static void startWithBundle(Context context, Bundle args) {
        Intent intent = new Intent(context, FastHistoryActivity.class);
        // A null bundle starts the activity with no extras, so getRoomKey then returns null.
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }
}
