package com.miraria.globalmessenger.ui.screen.messenger;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garteno.core.widget.loadmorelistview.LoadMoreListView;
import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.model.history.HistoryItem;
import com.miraria.globalmessenger.model.history.HistoryListModel;
import com.miraria.globalmessenger.provider.RosterUser;
import com.miraria.globalmessenger.ui.screen.groupware.BaseWhisperFragment;
import com.miraria.globalmessenger.util.SessionUtil;
import com.miraria.globalmessenger.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import app.messenger.HistoryListRequest;
import app.messenger.RequestManager;
import app.messenger.ServerAddress;

/**
 * Message history search list of {@link HistoryActivity}: pages of 20 matching messages for the
 * host's search text, of all rooms (or the room given), between the filter's start and end dates
 * (by default the last 7 days up to today).
 * Scrolling to the end loads the next page; a tap opens the message's history through the host.
 */
public class HistoryListFragment extends BaseWhisperFragment {

    /** The host: gives the search text and opens a chosen message. */
    public interface HistoryListCallback {
        void onHistoryItemSelected(HistoryItem item);

        String getSearchText();
    }

    private static final String TAG = "HistoryListFragment";
    private static final String ARG_ROOM_ID = "bundle_room_id";
    private static final int PAGE_SIZE = 20;

    private HistoryListCallback callback;
    private SwipeRefreshLayout refreshLayout;
    private LoadMoreListView listView;
    private final List<HistoryItem> items = new ArrayList<>();
    private HistoryAdapter adapter;

    private String roomKey = "";
    private int days = 7;
    private String startDate = "";
    private String endDate = "";
    private boolean autoRefresh = true;
    private boolean loading;

    public static HistoryListFragment newInstance(String roomId) {
        HistoryListFragment fragment = new HistoryListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOM_ID, roomId);
        fragment.setArguments(args);
        return fragment;
    }

    /*
     * The host hands these to the date filter as the fast history does: the period in days, the
     * start and end dates (yyyy-MM-dd, empty for the default) and the auto-refresh flag.
     */
    public int getFilterType() {
        return days;
    }

    public String getRoomId() {
        return startDate;
    }

    public String getSearchQuery() {
        return endDate;
    }

    public boolean isSearchMode() {
        return autoRefresh;
    }

    /** New filter from the filter popup; the list is searched again with it. */
    public void updateParams(int days, String startDate, String endDate, boolean autoRefresh) {
        this.days = days;
        this.startDate = startDate != null ? startDate : "";
        this.endDate = endDate != null ? endDate : "";
        this.autoRefresh = autoRefresh;
        refreshList();
    }

    /** Searches again from the first page. */
    public void refreshList() {
        load(0);
    }

    /** Redraws the rows, e.g. after the roster names changed. */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof HistoryListCallback) {
            callback = (HistoryListCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && !TextUtils.isEmpty(getArguments().getString(ARG_ROOM_ID))) {
            roomKey = getArguments().getString(ARG_ROOM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_history_list, container, false);
        loadingWidget.bindViews(root, R.id.loading_bar);
        loadingWidget.showMessage(getString(R.string.history_list_enter_search_text));
        refreshLayout = root.findViewById(R.id.swipe_container);
        listView = root.findViewById(R.id.list_view_chat_list);
        adapter = new HistoryAdapter();
        listView.setAdapter(adapter);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshList();
            }
        });
        listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                load(items.size());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (callback != null && position < items.size()) {
                    callback.onHistoryItemSelected(items.get(position));
                }
            }
        });
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(TAG);
        }
    }

    private void load(final int from) {
        String text = callback != null ? callback.getSearchText() : "";
        ServerAddress address = getActivity() != null ? SessionUtil.getServerInfo(getActivity()) : null;
        if (address == null || TextUtils.isEmpty(text) || (loading && from > 0)) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }
        loading = true;
        if (from == 0) {
            loadingWidget.showDefaultLoading();
        }
        HistoryListRequest request = new HistoryListRequest(address.getHost(), SessionUtil.getAuthKey(getActivity()),
                roomKey, TextUtils.isEmpty(startDate) ? DateFilterFragment.formatDate(days) : startDate,
                TextUtils.isEmpty(endDate) ? DateFilterFragment.formatDate(0) : endDate, text, from, PAGE_SIZE, new Response.Listener<HistoryListModel>() {
            @Override
            public void onResponse(HistoryListModel response) {
                loading = false;
                refreshLayout.setRefreshing(false);
                listView.finishLoadMore();
                if (from == 0) {
                    items.clear();
                }
                if (response.getRows() != null) {
                    items.addAll(response.getRows());
                }
                listView.setCanLoadMore(response.hasRemain() && response.getRows().size() >= PAGE_SIZE);
                adapter.notifyDataSetChanged();
                if (items.isEmpty()) {
                    loadingWidget.showDefaultMessage();
                } else {
                    loadingWidget.hide();
                }
                if (response.isExpiredSession()) {
                    SessionUtil.setSessionCredentials(getActivity(), "", "");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                refreshLayout.setRefreshing(false);
                listView.finishLoadMore();
                loadingWidget.hide();
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
        request.setTag(TAG);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    /** Rows: the sender's name (from the host's roster map, else the server's) and time, then the text. */
    private class HistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
            HistoryItem item = items.get(position);
            String name = item.getName() != null ? String.valueOf(item.getName()) : "";
            if (getActivity() instanceof HistoryActivity) {
                RosterUser user = ((HistoryActivity) getActivity()).getFilterItem(item.getUserkey());
                if (user != null && !TextUtils.isEmpty(user.getDisplayName(parent.getContext()))) {
                    name = user.getDisplayName(parent.getContext());
                }
            }
            ((TextView) view.findViewById(android.R.id.text1)).setText(
                    name + "  " + TimeUtils.formatDateTime(parent.getContext(), item.getTime()));
            ((TextView) view.findViewById(android.R.id.text2)).setText(item.getMsg());
            return view;
        }
    }
}
