/*
 * Shows the SOP file records that SopFileDao reports as downloaded for one room in a
 * swipe-to-refresh list, and routes taps on them. The room key comes from the arguments bundle
 * under "bundle_room_key". onActivityCreated builds the SubCategoryAdapter from it and the login
 * key, then loads the list. A pull to refresh reloads from the DAO only, with no network call in
 * this class. Taps of type "url" open a link, and taps of type "file" go to the host activity
 * through FileListener.
 */
package com.miraria.globalmessenger.ui.screen.messenger.fireman.sop;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.miraria.bravotalk.R;
import com.miraria.globalmessenger.GlideHelper;
import com.miraria.globalmessenger.provider.SopFileRecord;
import com.miraria.globalmessenger.util.AppUtil;
import com.miraria.globalmessenger.util.SessionUtil;

import java.util.Vector;

import app.messenger.SopFileDao;
import app.messenger.SubCategoryAdapter;
import app.messenger.WarningOverlayBase;

public class SopFileListFragment extends WarningOverlayBase implements SubCategoryAdapter.ItemClickListener {
    private String roomKey;
    private SubCategoryAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private FileListener listener;

    /**
     * Both factories end in newInstance(Bundle). This one stores the room key under the same key
     * that onActivityCreated reads back.
     */
    public static SopFileListFragment newInstance(String roomKey) {
        Bundle args = new Bundle();
        args.putString("bundle_room_key", roomKey);
        return newInstance(args);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run at this point, so recyclerView and swipeRefresh are bound.
        // Without arguments, no adapter is created and no first load happens.
        if (getArguments() != null) {
            roomKey = getArguments().getString("bundle_room_key");
            adapter = new SubCategoryAdapter(getContext(), GlideHelper.getGlideRequests(getContext()), roomKey, SessionUtil.getLoginKey(getContext()));
            adapter.setOnItemClickListener(this);
            recyclerView.setAdapter(adapter);
            loadFiles();
        }
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadFiles();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement FileListener, or this cast throws ClassCastException
        // when the fragment attaches.
        listener = (FileListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sop_sub_category, container, false);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycle_view_category);
        TextView emptyView = (TextView) view.findViewById(R.id.sop_file_nofile);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, onItemClick ignores taps that arrive after detach.
        listener = null;
    }

    public static SopFileListFragment newInstance(Bundle b) {
        SopFileListFragment fragment = new SopFileListFragment();
        // A null bundle leaves the fragment with no arguments, which onActivityCreated treats as
        // having no room.
        if (b != null) {
            fragment.setArguments(b);
        }
        return fragment;
    }

    @Override
    public void onItemClick(SopFileRecord sop, boolean isCompleted) {
        if (listener != null) {
            if ("url".equals(sop.getFileType())) {
                AppUtil.openLink(getActivity(), sop.getFileName());
            } else if ("file".equals(sop.getFileType())) {
                listener.onFileSelected(sop, isCompleted);
            }
        }
    }

    public interface FileListener {
        void onFileSelected(SopFileRecord sop, boolean isCompleted);
    }

    private void loadFiles() {
        // The DAO returns the list directly, so the items are replaced and the refresh spinner is
        // stopped within the same call.
        Vector<SopFileRecord> files = SopFileDao.getInstance().getDownloadedSopFiles(getContext());
        adapter.setItems(files);
        swipeRefresh.setRefreshing(false);
    }
}
