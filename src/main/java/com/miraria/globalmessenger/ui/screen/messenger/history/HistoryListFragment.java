/*
 * Fragment that searches one room's message history on the server and shows the results as a paged
 * list that can be swiped to refresh and extended by scrolling. The hosting activity must
 * implement OnHistorySelectListener: it supplies the search text and receives tapped rows, and no
 * request is sent while it is absent. Date range, auto-refresh flag and offset are kept in fields
 * and sent with each Volley request. The loading flag is set by fetchHistory and cleared by
 * onLoadFinished or cancelRequest; while it is set, swipe refresh, load-more, refresh() and row
 * taps are ignored.
 */
package com.miraria.globalmessenger.ui.screen.messenger.history;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.miraria.bravotalk.R;
import com.miraria.core.widget.AppBarStateChangeListener;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryItem;
import com.miraria.globalmessenger.model.fasthistory.FastHistoryListModel;
import com.miraria.globalmessenger.service.MessengerCenterService;
import com.miraria.globalmessenger.ui.screen.groupware.BaseWhisperFragment;
import com.miraria.globalmessenger.ui.screen.messenger.DateFilterFragment;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.loadmorelistview.LoadMoreListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import app.messenger.FastHistoryRequest;
import app.messenger.KeyboardObserver;
import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;

public class HistoryListFragment extends BaseWhisperFragment
{

    /**
     * Serves as both the log tag and the Volley request tag, so cancelRequest can cancel every
     * request this fragment queued.
     */
    private static final String TAG = "HistoryListFragment";

    private String startDate;
    private String endDate;
    /**
     * Set to 300 in onCreateView and used only to derive the default start date; it is not sent
     * with the request.
     */
    private int pageSize;
    private boolean autoRefresh = true;

    private SwipeRefreshLayout refreshLayout;
    private LoadMoreListView listView;
    private FastHistoryAdapter adapter;
    private OnHistorySelectListener listener;
    /**
     * True from fetchHistory until a response, an error or cancelRequest arrives.
     */
    private boolean loading;
    /**
     * Row index the next request starts from: 0 for a new search, the adapter's row count for
     * load-more.
     */
    private int offset = 0;

    private KeyboardObserver emptyView;
    private KeyboardObserver.Listener keyboardListener = new KeyboardObserver.Listener()
    {
        @Override
        public void onKeyboardHidden()
        {

        }

        @Override
        public void onKeyboardShown(int height)
        {

        }
    };


    //----------------------------------------------------------------------------------------------
    //  Public Method
    //----------------------------------------------------------------------------------------------

    public static HistoryListFragment newInstance(String roomKey)
    {
        // Read back by getRoomKey, which falls back to an empty string when the key is missing.
        Bundle args = new Bundle();
        args.putString("B_ROOM_KEY", roomKey);
        return newInstance(args);
    }

    private static HistoryListFragment newInstance(Bundle args)
    {
        HistoryListFragment i = new HistoryListFragment();
        if (args != null) i.setArguments(args);
        return i;
    }

    public String getStartDate()
    {
        // An empty or null start date falls back to today's date in yyyy-MM-dd form and is cached,
        // so later calls return the same value until a setter replaces it. Setting year, month and
        // day to their current values leaves the instant unchanged, and the formatter uses only
        // the date part.
        if(TextUtils.isEmpty(startDate)) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            startDate = simpleDateFormat.format(calendar.getTime());
        }
        return startDate;
    }

    public void setStartDate(String startDate)
    {
        this.startDate = startDate;
    }

    public String getEndDate()
    {
        // Same fallback as getStartDate: an empty end date becomes today's date and is cached.
        if(TextUtils.isEmpty(endDate)) {
            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
            endDate = simpleDateFormat.format(calendar.getTime());
        }
        return endDate;
    }

    public void setEndDate(String endDate)
    {
        this.endDate = endDate;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setAutoRefresh(boolean autoRefresh)
    {
        this.autoRefresh = autoRefresh;
    }

    public boolean isAutoRefresh()
    {
        return autoRefresh;
    }

    /**
     * Reload fragment with new params.
     */
    public void reload(int pageSize, String startDate, String endDate, boolean autoRefresh)
    {
        setPageSize(pageSize);
        setStartDate(startDate);
        setEndDate(endDate);
        setAutoRefresh(autoRefresh);

        // If the search text is too short, nothing is fetched and the current rows stay on screen.
        if (!isQueryValid()) return;

        offset = 0;
        // Passing true shows the full-screen loading indicator, because no swipe spinner is
        // visible here.
        fetchHistory(true);
    }


    //----------------------------------------------------------------------------------------------
    //  Override methods
    //----------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OnHistorySelectListener.
        listener = (OnHistorySelectListener) activity;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // With the listener gone, isQueryValid returns false and fetchHistory returns early, so no
        // request starts after detach.
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.fragment_history_list, container, false);
        CoordinatorLayout coordinatorLayout = root.findViewById(R.id.coordinator);
        loadingWidget.bindViews(root, R.id.loading_bar);
        // The prompt to enter search text stays visible until a valid query fetches results.
        loadingWidget.showMessage(getString(R.string.history_list_enter_search_text));
        refreshLayout = root.findViewById(R.id.swipe_container);
        listView = root.findViewById(R.id.list_view_chat_list);
        attachEmptyView((ViewGroup) root);

        // Runs on every view creation and overwrites any start date or page size set before the
        // view existed, such as by reload.
        setPageSize(300);
        setStartDate(DateFilterFragment.formatDate(pageSize));
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter and the list listeners are created here, after onCreateView has bound the
        // views they use.
        adapter = new FastHistoryAdapter(getActivity(), GlideHelper.getGlideRequests(this));
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe with a valid query restarts from offset 0 without the full-screen
                // indicator, since the swipe spinner is already showing. During a load the spinner
                // is simply stopped.
                if (isQueryValid())
                {
                    if (!loading)
                    {
                        offset = 0;
                        fetchHistory(false);
                    }
                    else
                    {
                        refreshLayout.setRefreshing(false);
                    }
                }
                else
                {
                    if (loading) return;
                    // With an invalid query, the list is cleared and the search prompt shown
                    // again.
                    loadingWidget.showMessage(getString(R.string.history_list_enter_search_text));
                    adapter.setItems(null, false);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                if (!loading)
                {
                    // For example, with 50 rows shown, the next request asks the server for rows
                    // starting at offset 50.
                    offset = adapter.getCount();
                    fetchHistory(false);
                }
                else
                {
                    listView.finishLoadMore();
                }
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions past the adapter's rows, such as a footer, are not history items.
                if (position >= adapter.getCount())
                {
                    return;
                }

                if (listener == null) return;

                // Taps are ignored during a load because the rows may be about to be replaced.
                if (loading) return;

                FastHistoryItem item = (FastHistoryItem) adapter.getItem(position);
                listener.onItemSelected(item);
            }
        });


        // The first fetch happens only if the activity already supplies search text of at least
        // two characters.
        offset = 0;
        if (isQueryValid())
        {
            fetchHistory(true);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cancelling by tag stops queued responses from reaching callbacks after the fragment is
        // gone.
        cancelRequest();
        detachEmptyView();
    }


    //----------------------------------------------------------------------------------------------
    //  Private Methods
    //----------------------------------------------------------------------------------------------

    private void attachEmptyView(ViewGroup rootView)
    {
        detachEmptyView();
        emptyView = new KeyboardObserver(rootView);
        emptyView.addListener(keyboardListener);
    }

    private void detachEmptyView()
    {
        if (emptyView != null)
        {
            emptyView.removeListener(keyboardListener);
            emptyView = null;
        }
    }

    /**
     * Resets every loading indicator. canLoadMore comes from response.hasRemain on success and is
     * false on error.
     */
    private void onLoadFinished(boolean canLoadMore)
    {
        loading = false;
        refreshLayout.setRefreshing(false);
        listView.finishLoadMore();
        listView.setCanLoadMore(canLoadMore);
    }

    private void fetchHistory(boolean linking)
    {
        // Without server info or a listener the method returns before setting loading, so later
        // refreshes are not blocked.
        ServerAddress address = SessionUtil.getServerInfo(getActivity());
        if (address == null) return;

        if (listener == null) return;

        loading = true;

        if (linking) loadingWidget.showDefaultLoading();

        loadHistory(address.getHost());
    }

    private void loadHistory(String url)
    {
        // The getters turn empty dates into today's date before they are sent.
        final String start = getStartDate();
        String end = getEndDate();

        String text = listener.getSearchText();
        String authKey = SessionUtil.getAuthKey(getActivity());

        Request<FastHistoryListModel> request = new FastHistoryRequest(url, getRoomKey(), offset, start, end, isAutoRefresh(), text, authKey, new Response.Listener<FastHistoryListModel>()
        {
            @Override
            public void onResponse(FastHistoryListModel response)
            {
                // Clears the loading flag before the rows change, so taps and load-more work as
                // soon as the rows are shown.
                onLoadFinished(response.hasRemain());
                // Read when the response arrives: an offset of 0 marks a first page, and any
                // larger offset is passed to the adapter as a load-more page.
                boolean loadMore = offset > 0;
                adapter.setItems(response.getRows(), loadMore);
                // An empty first page shows the default empty message. An empty later page only
                // hides the indicator and leaves the earlier rows in place.
                if (response.isEmpty() && !loadMore)
                {
                    loadingWidget.showDefaultMessage();
                }
                else
                {
                    loadingWidget.hide();
                }
                // Runs after the rows are applied: starts the service's web auto-login and
                // overwrites the stored credentials with empty strings.
                if (response.isExpiredSession())
                {
                    MessengerCenterService.startWebAutoLogin(getActivity());
                    SessionUtil.setSessionCredentials(getActivity(), "", "");
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError exception)
            {
                Logger2.logError(TAG, exception.getMessage());
                // On error, load-more is turned off so the list stops asking for pages until a new
                // search starts.
                onLoadFinished(false);
                loadingWidget.hide();
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });

        request.setTag(TAG);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    private void cancelRequest()
    {
        // Also clears the loading flag, so the fragment does not stay blocked after its requests
        // are dropped.
        loading = false;
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(TAG);
    }

    private String getRoomKey()
    {
        return getArguments() != null ? getArguments().getString("B_ROOM_KEY", "") : "";
    }

    public void refresh()
    {
        // Public entry for a new search. It is ignored while a load is running and does not queue
        // a second request.
        if (loading) return;

        if (!isQueryValid())
        {
            adapter.setItems(null, false);
            loadingWidget.showMessage(getString(R.string.history_list_enter_search_text));
            return;
        }

        // Scrolls back to the top before the first page replaces the list.
        if (listView.getCount() > 0)
        {
            listView.setSelection(0);
        }

        offset = 0;
        fetchHistory(true);
    }

    public boolean isQueryValid()
    {
        // Needs an attached listener and search text of at least two characters: "a" is rejected,
        // "ab" is accepted.
        return listener != null && listener.getSearchText().length() >= 2;
    }

    public void refreshList()
    {
        // Redraws the current rows without a request. The adapter is null until onActivityCreated
        // has run.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
    }


    //----------------------------------------------------------------------------------------------
    //  Inner class
    //----------------------------------------------------------------------------------------------

    public interface OnHistorySelectListener
    {
        /**
         * Called with the row the user tapped, only when no load is running.
         */
        void onItemSelected(FastHistoryItem item);
        /**
         * Read on every validity check and every request, so it must return the current text and
         * not null.
         */
        String getSearchText();
    }

    private AppBarStateChangeListener appBarListener = new AppBarStateChangeListener()
    {
        @Override
        public void onStateChanged(AppBarLayout appBarLayout, State state, int i)
        {
            // Swipe refresh is off while the app bar is collapsed and back on when it is fully
            // expanded. Any other state leaves the setting unchanged.
            if (state == AppBarStateChangeListener.State.COLLAPSED)
            {
                refreshLayout.setEnabled(false);
            }
            else if (state == AppBarStateChangeListener.State.EXPANDED)
            {
                refreshLayout.setEnabled(true);
            }

        }
    };

}
