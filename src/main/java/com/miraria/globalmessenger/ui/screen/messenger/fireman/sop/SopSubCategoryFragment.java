/*
 * Lists the SOP sub-categories under one parent key for a room, fetched with a Volley request, and
 * routes taps by item type. onCreate gives each instance a random UUID tag. Every request this
 * fragment adds carries that tag, so onDestroy cancels only this fragment's pending calls.
 * onActivityCreated reads the room and parent keys from the arguments and starts the first load
 * with the progress bar shown, while swipe refreshes reload without it. Folders and file groups go
 * to the host through SubCategoryListener, and links open directly.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.sop;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.client.fire119.sop119.SOPSubCategoryListRequest;
import com.miraria.globalmessenger.client.fire119.sop119.SOPSubCategoryResponse;
import com.miraria.globalmessenger.ui.component.ColorProgressBar;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.UUID;

import com.android.volley.Request;
import app.messenger.RequestManager;
import app.messenger.SopSubCategoryAdapter;
import app.messenger.WarningOverlayBase;

public class SopSubCategoryFragment extends WarningOverlayBase  implements SopSubCategoryAdapter.SubCategoryListener {
    private String parentKey;
    private String roomKey;
    /**
     * Set once in onCreate and shared by loadSubCategories and cancelRequests. It must exist
     * before any request is added, so that cancelling matches by the same tag.
     */
    private String requestTag;
    private SopSubCategoryAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private TextView emptyView;
    private ColorProgressBar progressBar;
    private SubCategoryListener listener;

    private void cancelRequests() {
        // Cancels every queued or in-flight request carrying this fragment's tag and leaves other
        // requests on the shared queue untouched. Volley then delivers no response for them, so
        // the listeners below do not run.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views were bound in onCreateView, which runs first. Without arguments, no adapter is
        // built and no load is made.
        if (getArguments() != null) {
            roomKey = getArguments().getString("bundle_room_key");
            parentKey = getArguments().getString("bundle_parent_key");
            adapter = new SopSubCategoryAdapter(getContext(), GlideHelper.getGlideRequests(getContext()), roomKey, SessionUtil.getLoginKey(getContext()));
            adapter.setListener(this);
            recyclerView.setAdapter(adapter);
            // true shows the progress bar for the first load. The refresh listener passes false
            // because the swipe spinner already shows progress.
            loadSubCategories(true);
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSubCategories(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement this fragment's own SubCategoryListener, or this cast
        // throws ClassCastException.
        listener = (SubCategoryListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        requestTag = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sop_sub_category, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_category);
        emptyView = (TextView) view.findViewById(R.id.sop_file_nofile);
        progressBar = (ColorProgressBar) view.findViewById(R.id.progress_bar_etc);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling here keeps responses from reaching a fragment that is being destroyed.
        cancelRequests();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public static SopSubCategoryFragment newInstance(String parentKey, String roomKey) {
        Bundle args = new Bundle();
        args.putString("bundle_parent_key", parentKey);
        args.putString("bundle_room_key", roomKey);
        return newInstance(args);
    }

    public static SopSubCategoryFragment newInstance(Bundle b) {
        SopSubCategoryFragment fragment = new SopSubCategoryFragment();
        if (b != null) {
            fragment.setArguments(b);
        }
        return fragment;
    }

    /**
     * Implemented by the host activity. It gets folder taps, to open the next level, and file
     * taps, with the item's files bean.
     */
    public interface SubCategoryListener {
        public void onSubCategorySelected(SOPSubCategoryResponse.SubCategory sub);

        public void onFilesSelected(SOPSubCategoryResponse.SubCategory.FilesBean fileBean);
    }

    @Override
    public void onSubCategoryClick(SOPSubCategoryResponse.SubCategory sub) {
        if (listener != null) {
            if ("folder".equals(sub.getType())) {
                listener.onSubCategorySelected(sub);
            } else if ("url".equals(sub.getType())) {
                AppUtil.openLink(getActivity(), sub.getName());
            } else if ("file".equals(sub.getType())) {
                listener.onFilesSelected(sub.getFiles());
            }
        }
    }

    /**
     * The login, mail and session keys are read fresh on each call and passed to the request with
     * roomKey and parentKey, so a refresh uses the current session.
     */
    private void loadSubCategories(boolean showProgress) {
        String ukey = SessionUtil.getLoginKey(getContext());
        String mailKey = SessionUtil.getMailKey(getContext());
        String sessionKey = SessionUtil.getSessionKey(getContext());
        if (showProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Request<SOPSubCategoryResponse> request = new SOPSubCategoryListRequest(getContext(), sessionKey, mailKey, roomKey, ukey, parentKey, new Response.Listener<SOPSubCategoryResponse>() {
            @Override
            public void onResponse(SOPSubCategoryResponse response) {
                // Hidden on every response, even on a refresh where it was never shown.
                progressBar.setVisibility(View.GONE);
                if (response.isSuccess()) {
                    // Null and empty lists show the empty view and clear the earlier items.
                    if (response.getSubCategory() != null && response.getSubCategory().size() > 0) {
                        emptyView.setVisibility(View.GONE);
                        adapter.updateItems(response.getSubCategory(), false);
                    } else {
                        // The empty view is set visible here and hidden again once a later
                        // refresh returns items.
                        emptyView.setVisibility(View.VISIBLE);
                        adapter.updateItems(response.getSubCategory(), false);
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // The swipe spinner is stopped in every branch, so it never stays on after a
                // response.
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the list is left as it was. The empty view, a log line with the error
                // class, and a short toast report the failure.
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                Logger2.logError("SOPCategoryFragment", error.getMessage() + " " + error.getClass().getName());
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });
        // The tag must be set before the request is queued, so that cancelRequests can find it.
        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }
}
