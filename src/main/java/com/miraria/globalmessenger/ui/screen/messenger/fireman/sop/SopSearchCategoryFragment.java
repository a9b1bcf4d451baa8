/*
 * Shows paged SOP search results for one chat room in a list that loads more as the user scrolls,
 * and routes taps by item type. A search starts with searchCategories, which cancels any pending
 * request, resets page to 1 and calls loadPage. Each load-more increments page and calls loadPage
 * again with the stored keyword. The loading flag lets only one request run at a time, and
 * requestTag ties every request to this instance so onDestroy can cancel them.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.sop;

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
import androidx.recyclerview.widget.DividerItemDecoration;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.client.fire119.sop119.SOPSearchCategoryListRequest;
import com.miraria.globalmessenger.client.fire119.sop119.SOPSubCategoryResponse;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.core.widget.loadmorelistview.LoadMoreRecycleUniversalView;

import java.util.UUID;

import app.messenger.RequestManager;
import com.android.volley.Request;
import app.messenger.SopSubCategoryAdapter;
import app.messenger.WarningOverlayBase;

public class SopSearchCategoryFragment extends WarningOverlayBase implements SopSubCategoryAdapter.SubCategoryListener {
    private String roomKey;

    private LoadMoreRecycleUniversalView recyclerView;

    private SopSubCategoryAdapter adapter;

    private SopSubCategoryFragment.SubCategoryListener listener;

    private String requestTag;
    /**
     * True while a page request is in flight; loadPage sets it, and either listener or
     * cancelRequests clears it.
     */
    private boolean loading;
    private ProgressBar bottomProgress;
    private com.miraria.globalmessenger.ui.component.ColorProgressBar progressBar;

    private TextView emptyView;
    /**
     * Page number sent with the request; searchCategories sets it to 1 and each load-more adds 1.
     */
    private int page;
    private String keyword;

    public static SopSearchCategoryFragment newInstance(String roomKey) {
        Bundle args = new Bundle();
        args.putString("bundle_room_key", roomKey);
        return newInstance(args);
    }

    private void cancelRequests() {
        // Clearing the flag here lets the loadPage call in searchCategories run even if a previous
        // page was still loading; otherwise the guard in loadPage would drop the new search.
        loading = false;
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments the room key becomes an empty string, and the adapter and load-more
        // listener are still set up.
        if (getArguments() != null) {
            roomKey = getArguments().getString("bundle_room_key");
        } else {
            roomKey = "";
        }
        adapter = new SopSubCategoryAdapter(getContext(), GlideHelper.getGlideRequests(this),
                roomKey,
                SessionUtil.getLoginKey(getContext()));
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        recyclerView.setOnLoadMoreListener(new LoadMoreRecycleUniversalView.OnRecycleLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // While a request is running, the widget's load-more state is ended at once
                // instead of starting a second page. Example: after a search page is 1; the first
                // load-more makes it 2 and requests page 2 with the same keyword.
                if (!loading) {
                    bottomProgress.setVisibility(View.VISIBLE);
                    page++;
                    loadPage(false, keyword);
                } else {
                    recyclerView.stopLoading();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement SopSubCategoryFragment.SubCategoryListener; otherwise
        // this cast throws ClassCastException.
        listener = (SopSubCategoryFragment.SubCategoryListener) context;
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
        View v = inflater.inflate(R.layout.fragment_sop_search_category, container, false);
        recyclerView = (LoadMoreRecycleUniversalView) v.findViewById(R.id.recycle_view_category);
        emptyView = (TextView) v.findViewById(R.id.sop_file_nofile);
        progressBar = (com.miraria.globalmessenger.ui.component.ColorProgressBar) v.findViewById(R.id.progress_bar_etc);
        bottomProgress = (ProgressBar) v.findViewById(R.id.progress_bar_image_bottom);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelRequests();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    void loadPage(boolean isFirstPage, String keyword) {
        // A call made while another page is loading is dropped. The
        // keyword is not updated in that case.
        if (loading) {
            return;
        }
        this.keyword = keyword;
        loading = true;
        String loginKey = SessionUtil.getLoginKey(getContext());
        // Only a first-page load shows the center progress bar; later pages rely on the
        // bottomProgress shown in onLoadMore.
        if (isFirstPage) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Request<SOPSubCategoryResponse> request = new SOPSearchCategoryListRequest(getContext(), roomKey, loginKey, page,
                20, keyword, new Response.Listener<SOPSubCategoryResponse>() {
            @Override
            public void onResponse(SOPSubCategoryResponse response) {
                loading = false;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccess()) {
                    // The second argument is page > 1, so page 1 passes false and pages 2 and
                    // later pass true.
                    adapter.updateItems(response.getSubCategory(), page > 1);
                    // A null or empty page turns off further load-more; the empty view appears
                    // only when page 1 itself has no items.
                    if (response.getSubCategory() == null || response.getSubCategory().size() <= 0) {
                        if (page == 1) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                        recyclerView.setCanLoadMore(false);
                    } else {
                        // A page with items hides any empty view left from an earlier search and
                        // allows another load-more.
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setCanLoadMore(true);
                    }
                } else {
                    if (page == 1) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    recyclerView.setCanLoadMore(false);
                }
                recyclerView.stopLoading();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading = false;
                recyclerView.setCanLoadMore(false);
                recyclerView.stopLoading();
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Logger2.logError("SOPCategoryFragment", error.getMessage() + " " + error.getClass().getName());
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });
        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    public static SopSearchCategoryFragment newInstance(Bundle args) {
        SopSearchCategoryFragment f = new SopSearchCategoryFragment();
        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }

    /**
     * Does nothing when listener is null, and that includes url items. Types other than folder,
     * url and file are ignored. For url items, the item's name is what gets passed to
     * AppUtil.openLink.
     */
    @Override
    public void onSubCategoryClick(SOPSubCategoryResponse.SubCategory subCategory) {
        if (listener != null) {
            if ("folder".equals(subCategory.getType())) {
                listener.onSubCategorySelected(subCategory);
            } else if ("url".equals(subCategory.getType())) {
                AppUtil.openLink(getActivity(), subCategory.getName());
            } else if ("file".equals(subCategory.getType())) {
                listener.onFilesSelected(subCategory.getFiles());
            }
        }
    }

    // Starts a new search from the first page.
    void searchCategories(boolean isFirstPage, String keyword) {
        cancelRequests();
        page = 1;
        // isFirstPage is passed through unchanged; when it is false, the center progress bar stays
        // hidden even for this first page.
        loadPage(isFirstPage, keyword);
    }
}
