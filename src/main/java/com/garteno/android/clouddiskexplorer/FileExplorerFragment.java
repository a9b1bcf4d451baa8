/*
 * Shows one cloud disk folder as a single list. refresh queues a CloudListRequest through
 * ImageCacheManager, showEntries fills entries with folders then files, and EntryAdapter draws
 * rows from that list. A tapped folder goes to the attached DirectoryListener, and a tapped file
 * is toggled in the list NoticeRegistry holds, which this fragment never clears. Path and title
 * come from the arguments set by newInstance.
 */
package com.garteno.android.clouddiskexplorer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.miraria.bravotalk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.messenger.CloudFile;
import app.messenger.CloudDir;
import app.messenger.CloudListRequest;
import app.messenger.ImageCacheManager;
import app.messenger.ListResponse;
import app.messenger.NoticeRegistry;
import app.messenger.SortOptions;

/**
 * One folder of the cloud disk: its folders first, then its files. A folder opens through the
 * host's DirectoryListener; a file is checked or unchecked for sending, the checked files being
 * kept in NoticeRegistry.
 */
public class FileExplorerFragment extends Fragment {
    private static final String ARG_PATH = "ARG_PATH";
    private static final String ARG_TITLE = "ARG_TITLE";
    /**
     * Only the first 500 entries, from offset 0, are requested; no further pages are loaded.
     */
    private static final int PAGE_LIMIT = 500;

    public interface DirectoryListener {
        void onDirectoryClicked(CloudDir cloudDir, String title);
    }

    private DirectoryListener listener;
    private ListView listView;
    private TextView emptyView;
    private ProgressBar progressBar;
    /**
     * Mixed CloudDir and CloudFile objects; the adapter and click handler tell them apart with
     * instanceof.
     */
    private final List<Object> entries = new ArrayList<>();
    private EntryAdapter adapter;

    public static FileExplorerFragment newInstance(String path, String title) {
        FileExplorerFragment fragment = new FileExplorerFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PATH, path);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host that does not implement DirectoryListener leaves listener null, and folder taps
        // then do nothing.
        if (context instanceof DirectoryListener) {
            listener = (DirectoryListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no reference to the detached activity remains.
        listener = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_file_explorer, container, false);
        listView = view.findViewById(R.id.list_view);
        emptyView = view.findViewById(R.id.tv_empty);
        progressBar = view.findViewById(R.id.progress_bar);
        adapter = new EntryAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onEntryClicked(entries.get(position));
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the views refresh checks are already set.
        refresh();
    }

    private String getPath() {
        // Missing arguments or path give the empty string, which is then used as the folder path.
        return getArguments() != null ? getArguments().getString(ARG_PATH, "") : "";
    }

    /** Loads the folder again, in the sort order chosen now. */
    public void refresh() {
        final Activity activity = getActivity();
        // Without an activity or before the views exist, the call is dropped, not deferred.
        if (activity == null || progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        // The body carries the device language, the path, offset 0, the 500 limit and the sort
        // choice read now, so a changed sort applies at the next refresh.
        String body = CloudListRequest.buildListXml(activity, Locale.getDefault().getLanguage(), getPath(), 0, PAGE_LIMIT,
                SortOptions.getInstance(activity));
        CloudListRequest request = new CloudListRequest(activity, body, new Response.Listener<ListResponse>() {
            @Override
            public void onResponse(ListResponse response) {
                showEntries(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                    emptyView.setText(R.string.clouddisk_explorer_error_network);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        // The tag groups these list requests so Volley can cancel them together.
        request.setTag("CloudDiskFileExplorer");
        ImageCacheManager.getInstance(activity).addRequest(request);
    }

    private void showEntries(ListResponse response) {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(View.GONE);
        // Each answer rebuilds the list from scratch, so a refresh replaces rows rather than
        // appending.
        entries.clear();
        entries.addAll(response.getDirs());
        entries.addAll(response.getFiles());
        adapter.notifyDataSetChanged();
        emptyView.setText(R.string.clouddisk_explorer_empty);
        // The text is reset here because an earlier network error may have left its message in the
        // same view.
        emptyView.setVisibility(entries.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onEntryClicked(Object entry) {
        if (entry instanceof CloudDir) {
            CloudDir dir = (CloudDir) entry;
            if (listener != null) {
                listener.onDirectoryClicked(dir, dir.name);
            }
        } else if (entry instanceof CloudFile) {
            // The list is changed in place; List.remove and contains use CloudFile.equals, so an
            // equal object from a later load counts as the same file.
            List<CloudFile> selected = NoticeRegistry.getInstance().getNotices();
            // remove returns false when the file was absent, so one tap unchecks a checked file or
            // checks an unchecked one.
            if (!selected.remove(entry)) {
                selected.add((CloudFile) entry);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads entries directly; notifyDataSetChanged must follow any change to entries or to the
     * selection.
     */
    private class EntryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int position) {
            return entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Folders and files share one row layout, so a recycled row of either kind can be
            // reused.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_file_explorer_item, parent, false);
            TextView name = view.findViewById(R.id.tv_name);
            TextView detail = view.findViewById(R.id.tv_status);
            CheckBox check = view.findViewById(R.id.check_box_select);
            Object entry = entries.get(position);
            if (entry instanceof CloudDir) {
                CloudDir dir = (CloudDir) entry;
                name.setText(dir.name);
                detail.setText(dir.time);
                check.setVisibility(View.GONE);
            } else {
                // Anything that is not a CloudDir is cast to CloudFile, which holds because
                // showEntries adds only those two kinds.
                CloudFile file = (CloudFile) entry;
                name.setText(file.name);
                detail.setText(file.size);
                check.setVisibility(View.VISIBLE);
                // The tick is recomputed from NoticeRegistry on every bind, so a recycled row does
                // not keep an old state.
                check.setChecked(NoticeRegistry.getInstance().getNotices().contains(file));
            }
            return view;
        }
    }
}
