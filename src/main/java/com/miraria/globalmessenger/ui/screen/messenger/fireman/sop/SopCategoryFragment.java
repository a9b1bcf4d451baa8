/*
 * Shows the SOP categories of one chat room in a two-column grid and forwards category taps to the
 * host activity. onCreateView binds the views and the layout. onActivityCreated then reads the
 * room key, builds the adapter, starts the first load with the center progress bar, and registers
 * pull-to-refresh, which reloads without that bar. Every request goes through loadCategories,
 * carries this instance's UUID tag and is cancelled by that tag in onDestroy.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.client.fire119.sop119.SOPCategoryListRequest;
import com.miraria.globalmessenger.client.fire119.sop119.SOPCategoryResponse;
import com.miraria.globalmessenger.util.Logger2;
import com.miraria.globalmessenger.util.SessionUtil;
import com.garteno.lib.widget.popupmenuchat.ChatUtils;
import com.garteno.lib.widget.popupmenuchat.GridSpacingItemDecoration;

import java.util.UUID;

import app.messenger.RequestManager;
import com.android.volley.Request;
import app.messenger.SopCategoryAdapter;
import app.messenger.WarningOverlayBase;

public class SopCategoryFragment extends WarningOverlayBase implements
        SopCategoryAdapter.OnCategoryClickListener {
    private String roomKey;

    private SopCategoryAdapter adapter;

    private OnCategoryClickListener listener;

    private String requestTag;

    private com.miraria.globalmessenger.ui.component.ColorProgressBar progressBar;

    private RecyclerView recyclerView;

    private TextView emptyView;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Stores the room key under "bundle_room_key", the key onActivityCreated reads.
     */
    public static SopCategoryFragment newInstance(String roomKey) {
        Bundle args = new Bundle();
        args.putString("bundle_room_key", roomKey);
        return newInstance(args);
    }

    private void cancelRequests() {
        // Volley's cancelAll cancels every queued or running request with this tag, so their
        // listeners are not delivered after the fragment is destroyed.
        RequestManager.getInstance(getActivity()).getRequestQueue().cancelAll(requestTag);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments no adapter is made, nothing is loaded and swipe-to-refresh gets no
        // listener.
        if (getArguments() != null) {
            roomKey = getArguments().getString("bundle_room_key");
            // The adapter is given the room key and the login key; each click comes back through
            // onCategoryClick.
            adapter = new SopCategoryAdapter(getContext(), GlideHelper.getGlideRequests(getContext()),
                    roomKey, SessionUtil.getLoginKey(getContext()));
            adapter.setOnCategoryClickListener(this);
            recyclerView.setAdapter(adapter);
            loadCategories(true);
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadCategories(false);
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnCategoryClickListener; otherwise this cast throws
        // ClassCastException.
        listener = (OnCategoryClickListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Random per-instance tag, so cancelRequests affects only this fragment's requests.
        requestTag = UUID.randomUUID().toString();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sop_category, container, false);
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycle_view_category);
        // Two spans; the item decoration below is built with the same span count of 2.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2,
                ChatUtils.dpToPx(getContext(), 2), true));
        emptyView = (TextView) v.findViewById(R.id.sop_file_nofile);
        progressBar = (com.miraria.globalmessenger.ui.component.ColorProgressBar) v.findViewById(R.id.progress_bar_etc);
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

    /**
     * isShowProgress is true for the first load and false for pull-to-refresh, where
     * SwipeRefreshLayout shows its own indicator. The request carries the session, the HMail key,
     * the room key and the login key read from SessionUtil.
     */
    private void loadCategories(boolean isShowProgress) {
        String loginKey = SessionUtil.getLoginKey(getContext());
        String hmailKey = SessionUtil.getHMailKey(getContext());
        String session = SessionUtil.getMirariaSession(getContext());
        if (isShowProgress) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Request<SOPCategoryResponse> request = new SOPCategoryListRequest(getContext(), session,
                hmailKey,
                roomKey, loginKey, new Response.Listener<SOPCategoryResponse>() {
            @Override
            public void onResponse(SOPCategoryResponse response) {
                progressBar.setVisibility(View.GONE);
                if (response.isSuccess()) {
                    // A successful response with a null or empty category list is handled like a
                    // failure: the empty view is shown and the adapter keeps its current items.
                    if (response.getCategory() == null || response.getCategory().size() <= 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        adapter.setItems(response.getCategory());
                    }
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
                // Stops the pull-to-refresh indicator after every response, including the initial
                // load, where it was never started.
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server error the empty view is shown, both indicators stop, the
                // error class and message are logged, and a server-error toast appears.
                emptyView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                Logger2.logError("SOPCategoryFragment", error.getMessage() + " " + error.getClass().getName());
                Toast.makeText(getActivity(), R.string.err_groupware_server_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Tagged before it is queued so that cancelRequests can find it.
        request.setTag(requestTag);
        RequestManager.getInstance(getActivity()).getRequestQueue().add(request);
    }

    @Override
    public void onCategoryClick(String categoryId) {
        // Taps that arrive after onDetach are ignored because listener is null by then.
        if (listener != null) {
            listener.onCategoryClicked(categoryId);
        }
    }

    public interface OnCategoryClickListener {
        void onCategoryClicked(String categoryId);
    }

    public static SopCategoryFragment newInstance(Bundle args) {
        SopCategoryFragment f = new SopCategoryFragment();
        // A null bundle leaves the fragment without arguments, so onActivityCreated loads nothing.
        if (args != null) {
            f.setArguments(args);
        }
        return f;
    }
}
