/*
 * Shows the message history screen: it hosts the history list fragment, a search toolbar and a
 * date-filter popup, and keeps a roster lookup map for the list to read through getFilterItem. The
 * map is filled by loader id 1. That loader is restarted in onStart and again, while the activity
 * is started, whenever the content resolver reports a change under RosterUser.rosterUri. Each
 * finished load refreshes the list adapter. The filter menu opens DateFilterFragment seeded with
 * the list fragment's current parameters, and the choice comes back through onFilterSelected into
 * updateParams. Observer registration is paired with onStart and onStop.
 */
package com.miraria.globalmessenger.ui.screen.messenger;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.miraria.bravotalk.R;
import com.miraria.core.util.HangulViewUtils;
import com.miraria.globalmessenger.model.history.HistoryItem;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.component.EditTextClearView;

import java.util.Vector;

import app.messenger.ConnectionAwareActivity;
import app.messenger.DatePickerFragment;
import app.messenger.ParcelItem;
import app.messenger.ProviderRegistry;
import app.messenger.RosterMapLoader;

public class HistoryActivity extends ConnectionAwareActivity
        implements HistoryListFragment.HistoryListCallback,
        DatePickerFragment.DatePickListener,
        LoaderManager.LoaderCallbacks<Vector>,
        EditTextClearView.EditTextClearDelegate,
        DateFilterFragment.FilterListener {

    private ViewGroup searchDefaultBar;
    private ViewGroup searchActiveContainer;

    private Toolbar searchToolbar;
    private ImageView searchButton;
    private EditTextClearView searchView;

    /**
     * Roster lookup used by getFilterItem; it is emptied and refilled on every finished load, so
     * it only holds entries from the latest load.
     */
    private ProviderRegistry filterMap;

    private Handler handler = new Handler();
    /**
     * The handler is created during field initialisation on the thread constructing the activity,
     * so onChange callbacks are posted to that thread's looper.
     */
    private HistoryObserver historyObserver = new HistoryObserver(handler);

    private class HistoryObserver extends ContentObserver {

        public HistoryObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards with a null uri so both callback forms take the same reload path.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, final Uri uri) {
            // The uri is ignored: any reported change discards the current result and reloads the
            // whole roster map.
            getSupportLoaderManager().restartLoader(1, null, HistoryActivity.this);
        }
    }

    private void registerHistoryObserver() {
        // Passing true also delivers changes to descendant uris of rosterUri, not just the exact
        // uri.
        getContentResolver().registerContentObserver(RosterUser.rosterUri, true, historyObserver);
    }

    private HistoryListFragment findHistoryListFragment() {
        return (HistoryListFragment) getSupportFragmentManager().findFragmentByTag("fragment_history_list_tag");
    }

    private void unregisterHistoryObserver() {
        getContentResolver().unregisterContentObserver(historyObserver);
    }

    /**
     * Called unconditionally from onCreate, so the active search field is always the one shown and
     * the default bar stays hidden.
     */
    private void showSearchActive() {
        searchDefaultBar.setVisibility(View.GONE);
        searchActiveContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public String getSearchText() {
        return searchView.getSearchText();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        filterMap = new ProviderRegistry();

        setTitle(getString(R.string.menu_history));

        searchToolbar = findViewById(R.id.search_tool_bar);

        setSupportActionBar(searchToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        searchDefaultBar = searchToolbar.findViewById(R.id.vg_search_bar);
        searchActiveContainer = searchToolbar.findViewById(R.id.vg_search_active);
        searchView = searchToolbar.findViewById(R.id.edit_clear_view);
        // Makes this activity the receiver of onSearch, onTextChanged and getSearchText from the
        // search field.
        searchView.setDelegate(this);

        searchButton = searchToolbar.findViewById(R.id.imv_search);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is refreshed before the text is cleared, so anything refreshList reads
                // synchronously from getSearchText still sees the typed text.
                HistoryListFragment historyListFragment = findHistoryListFragment();
                if (historyListFragment != null) {
                    historyListFragment.refreshList();
                }
                searchView.clearText();
            }
        });

        searchToolbar.setNavigationIcon(HangulViewUtils.getThemeDrawable(this, R.attr.ht_ic_action_back));
        searchToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        showSearchActive();

        // starting initialization
        if (savedInstanceState == null) {
            HistoryListFragment historyListFragment = HistoryListFragment.newInstance(null);
            getSupportFragmentManager().beginTransaction().add(R.id.frame_history, historyListFragment, "fragment_history_list_tag").commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_filter_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_filter_open) {
            HistoryListFragment historyListFragment = findHistoryListFragment();
            if (historyListFragment != null) {
                // Seeds the popup with the list's current filter type, room id, query and search
                // mode so it opens showing the present state.
                showFilterPopup("fragment_history_filter_tag", historyListFragment.getFilterType(),
                        historyListFragment.getRoomId(), historyListFragment.getSearchQuery(),
                        historyListFragment.isSearchMode());
            } else {
                // Without a list fragment the popup opens with a 7-day period, no start or end
                // date, and auto refresh on, as the fast history's does.
                showFilterPopup("fragment_history_filter_tag", 7, "", "", true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        registerHistoryObserver();
        // The observer is not registered while stopped, so restarting here picks up any roster
        // changes made in the meantime.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering here stops background roster changes from restarting the loader while the
        // screen is not visible.
        unregisterHistoryObserver();
    }

    @Override
    protected void onConnected() {
    }

    @Override
    protected void onDisconnected() {
    }

    /**
     * Returns null if called before onCreate has created the map.
     */
    public RosterUser getFilterItem(String key) {
        if (filterMap != null) {
            return filterMap.find(key);
        }
        return null;
    }

    private void showFilterPopup(String tag, int type, String roomId, String name, boolean searchMode) {
        ParcelItem parcelItem = new ParcelItem(type, roomId, name, searchMode);
        DateFilterFragment dateFilterFragment = DateFilterFragment.newInstance(parcelItem, false);
        // Replace keeps at most one popup in the filter frame, and the back-stack entry makes Back
        // close the popup before leaving the activity.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frame_popup_filter, dateFilterFragment, tag)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onSearch(String searchText) {
        // Same sequence as the search button: refresh first, then clear the field.
        HistoryListFragment historyListFragment = findHistoryListFragment();
        if (historyListFragment != null) {
            historyListFragment.refreshList();
        }
        searchView.clearText();
    }

    @Override
    public void onTextChanged(String searchText) {

    }


    @Override
    public Loader<Vector> onCreateLoader(int id, Bundle args) {
        return new RosterMapLoader<>(this);
    }

    @Override
    public void onLoadFinished(Loader<Vector> loader, Vector result) {
        // Clearing first means entries missing from the new result disappear. If the first element
        // is null, the map stays empty.
        filterMap.clear();
        ProviderRegistry rostetUserMap = (ProviderRegistry) result.get(0);
        if (rostetUserMap != null) {
            filterMap.putAll(rostetUserMap);
        }
        HistoryListFragment historyListFragment = findHistoryListFragment();
        if (historyListFragment != null) {
            // Redraws the list so rows pick up names looked up through getFilterItem from the new
            // map.
            historyListFragment.refreshAdapter();
        }
    }

    @Override
    public void onLoaderReset(Loader<Vector> loader) {

    }

    @Override
    public void onHistoryItemSelected(HistoryItem item) {
        HistoryDetailActivity.startWithItem(this, item);
    }

    @Override
    public void onDatePicked(int requestCode, int year, int month, int day) {
        findHistoryListFragment();
    }

    /**
     * Extras are copied only when args is non-null, so a null bundle starts the screen with no
     * list arguments.
     */
    public static void start(Context context, Bundle args) {
        Intent intent = new Intent(context, HistoryActivity.class);
        if (args != null) {
            intent.putExtras(args);
        }
        context.startActivity(intent);
    }

    @Override
    public void onFilterSelected(int filterType, String roomId, String title, boolean searchMode) {
        // The filter choice is dropped if no list fragment is attached.
        HistoryListFragment historyListFragment = findHistoryListFragment();
        if (historyListFragment != null) {
            historyListFragment.updateParams(filterType, roomId, title, searchMode);
        }
    }
}
