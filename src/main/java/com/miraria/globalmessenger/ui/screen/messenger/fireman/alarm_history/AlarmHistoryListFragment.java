/*
 * Shows the push alarm history as a paged list. Each request asks the server for 20 rows of page
 * pageNo; the adapter replaces its rows for page 1 and appends them for later pages.
 * Pull-to-refresh resets to page 1, reaching the end of the list loads the next page, and the
 * loading flag keeps a second request from starting while one is running. A tapped row goes
 * through AlarmSelectListener to the host activity, and onDestroy cancels the requests that carry
 * this fragment's UUID tag.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.alarm_history;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.WarningOverlayBase;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.client.fire119.pushalarm119.GetPushAlarmHistory119;
import com.miraria.globalmessenger.client.fire119.pushalarm119.PushAlarmHistory119Response;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;

import java.util.UUID;

public class AlarmHistoryListFragment extends WarningOverlayBase implements AlarmHistoryAdapter.AlarmClickListener {

    /**
     * True while a page request is in flight. loadPage sets it; stopRefreshing clears it in both
     * callbacks, and cancelRequest also clears it.
     */
    private boolean loading;
    private String requestTag;

    private AlarmHistoryAdapter adapter;

    private SwipeRefreshLayout swipeRefresh;
    private ProgressBar bottomProgressBar;
    private LoadMoreRecycleUniversalView loadMoreView;
    private TextView noFileText;
    private AlarmSelectListener selectListener;
    private ColorProgressBar progressBar;
    /**
     * Page number sent with each request, starting at 1. Page 1 replaces the rows and higher pages
     * append.
     */
    private int pageNo = 1;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must exist before loadPage runs, since the response handler calls
        // adapter.setItems.
        adapter = new AlarmHistoryAdapter(getContext());
        adapter.setOnAlarmClickListener(this);
        loadMoreView.setAdapter(adapter);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // loadPage would drop a refresh started during a load, so the spinner is stopped
                // instead of being left running.
                if (loading) swipeRefresh.setRefreshing(false);
                else if (selectListener != null) {
                        // Reloading from the first page makes the adapter replace its rows rather
                        // than append.
                        pageNo = 1;
                        loadPage(false);
                    }
                }

        });
        pageNo = 1;
        loadPage(true);
        loadMoreView.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // The page number goes up only when no request is running. Otherwise finishLoading
                // tells the view this load-more is over, so the view can trigger it again.
                if (!loading) {
                    bottomProgressBar.setVisibility(View.VISIBLE);
                    pageNo++;
                    loadPage(false);
                } else {
                    loadMoreView.finishLoading();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException unless the host activity implements AlarmSelectListener.
        selectListener = (AlarmSelectListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Unique to each instance, so cancelRequest cancels only this fragment's requests.
        requestTag = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_push_alarm_list, container, false);
        Toolbar toolbar = rootView.findViewById(R.id.toolBar);
        toolbar.setTitle(R.string.fireman_menu_push_alarm);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        bottomProgressBar = rootView.findViewById(R.id.progress_bar_image_bottom);
        noFileText = rootView.findViewById(R.id.sop_file_nofile);
        progressBar = rootView.findViewById(R.id.progress_bar_etc);
        loadMoreView =  rootView.findViewById(R.id.recycle_view_category);
        loadMoreView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequest();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        selectListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.fireman_menu_push_alarm));
        }
    }

    private void loadPage(boolean displayProgress) {
        // Stops a second request from overlapping; the flag is set before the request is queued.
        if (loading) return;
        loading = true;
        String auth_key = SessionUtil.getAuthKey(getContext());
        String hmail_key = SessionUtil.getHMailKey(getContext());
        String session_id = SessionUtil.getSessionId(getContext());
        progressBar.setVisibility(displayProgress ? View.VISIBLE : View.GONE);
        // Page size and page number are sent as strings. For example, the third load-more after
        // the first page sends page 4 with size 20.
        Request<PushAlarmHistory119Response> getPushAlarmHistory119Request = new GetPushAlarmHistory119(getContext(),
                session_id, hmail_key, "20", pageNo + "", auth_key,
                new Response.Listener<PushAlarmHistory119Response>() {
                    @Override
                    public void onResponse(PushAlarmHistory119Response response) {
                        progressBar.setVisibility(View.GONE);
                        // Clears loading, the swipe spinner and the bottom bar before the rows are
                        // handled.
                        stopRefreshing();
                        if (response.isSuccess()) {
                            // pageNo > 1 selects append, so page 2's rows are added after page
                            // 1's.
                            adapter.setItems(response.getRows(), pageNo > 1);
                            if (response.getRows() != null && response.getRows().size() > 0) {//there is data, allow to load more
                                loadMoreView.setCanLoadMore(true);
                                noFileText.setVisibility(View.GONE);
                            }  else {//there is no data, not allow to load more
                                // An empty later page just ends paging; the empty-state text
                                // appears only when the first page has nothing.
                                if (pageNo == 1) noFileText.setVisibility(View.VISIBLE);
                                loadMoreView.setCanLoadMore(false);
                            }
                        } else {
                            if (pageNo == 1) noFileText.setVisibility(View.VISIBLE);
                            loadMoreView.setCanLoadMore(false);
                        }
                        // Called on every result so that the view leaves its loading state.
                        loadMoreView.finishLoading();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressBar.setVisibility(View.GONE);
                        stopRefreshing();
                        // After a failed request no further load-more runs until a successful page
                        // re-enables it.
                        loadMoreView.setCanLoadMore(false);
                        loadMoreView.finishLoading();
                        Logger2.logError("SOPCategoryFragment", error.getMessage() + " " + error.getClass().getName());
                        Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
                    }
                });
        getPushAlarmHistory119Request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(getPushAlarmHistory119Request);
    }

    private void cancelRequest() {
        // Cleared so the flag does not stay set once the requests are cancelled.
        loading = false;
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }

    public void refreshAdapter() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Both callbacks call this method to end a load. It uses bottomProgressBar without a null
     * check, so the layout must already be bound.
     */
    public void stopRefreshing() {
        loading = false;
        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
        bottomProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onAlarmClick(String dsrSeq, String carId) {
        // Ignored while detached, since onDetach clears the listener.
        if (selectListener != null) selectListener.onAlarmSelected(dsrSeq, carId);
    }


    public interface AlarmSelectListener {
        void onAlarmSelected(String dsrSeq, String carId);
    }

}
