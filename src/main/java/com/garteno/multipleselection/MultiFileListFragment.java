/*
 * Lists the files under one path and lets the user mark entries. onActivityCreated checks storage
 * permission and either asks for it or calls loadFileList. That method builds a fresh adapter,
 * fixes currentPath, and starts loader 0. onCreateLoader reads currentPath to build the
 * FileListLoader, and onLoadFinished hands the result to the adapter and reveals the list. Clicks
 * mark plain files selected, move currentPath to the clicked item, and pass it to the hosting
 * MultiFilesChooserActivity.
 */
package com.garteno.multipleselection;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.util.List;

import app.messenger.PermissionDialog;

public class MultiFileListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<File>> {

    private FileListAdapter adapter;
    /**
     * Read by onCreateLoader and overwritten by every list click, including clicks on plain files.
     */
    public String currentPath;

    public static MultiFileListFragment newInstance(String path) {
        MultiFileListFragment fragment = new MultiFileListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Only write access to external storage is checked.
     */
    private boolean hasStoragePermission() {
        return PermissionChecker.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A no-op until loadFileList has created the adapter.
     */
    public void applyFilter(String key) {
        if (adapter != null) {
            adapter.getFilter().filter(key);
        }
    }

    public void loadFileList() {
        // The adapter and list views are touched here, so the setup runs on the UI thread.
        // runOnUiThread runs the block at once when already on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new FileListAdapter(getActivity());
                // currentPath must be set before initLoader, because onCreateLoader reads it. With
                // no arguments the path falls back to the external storage root.
                currentPath = getArguments() != null ? getArguments().getString("path") :
                        Environment.getExternalStorageDirectory().getAbsolutePath();
                setEmptyText(getString(StringResIds.empty_directory));
                setListAdapter(adapter);
                setListShown(false);
                // If a loader with id 0 already exists, LoaderManager keeps it and does not call
                // onCreateLoader again, so a newer currentPath does not reach it.
                getLoaderManager().initLoader(0, null, MultiFileListFragment.this);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (hasStoragePermission())
            loadFileList();
        else
            requestStoragePermission();
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public Loader<List<File>> onCreateLoader(int id, @Nullable Bundle args) {
        return new FileListLoader(getActivity(), currentPath);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        FileListAdapter adapter = (FileListAdapter) l.getAdapter();
        if (adapter != null) {
            FileEntry entry = (FileEntry) adapter.getItem(position);
            File file = entry.getFile();

            // Directories are never marked selected. They still update currentPath and are passed
            // to the activity together with the clicked row view.
            if(!file.isDirectory()) entry.setSelected(true);
            currentPath = file.getAbsolutePath();
            ((MultiFilesChooserActivity)getActivity()).onFileSelected(file, v);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<File>> loader) {
        // Empties the adapter so it keeps no rows from the loader being reset.
        adapter.clear();
    }

    private void requestStoragePermission() {
        // Both branches use request code 1. The dialog shows only when the platform says a
        // rationale is due; otherwise the system prompt is requested directly.
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionDialog.newInstance(getActivity().getResources().getString(StringResIds.alert_selector_permission_title), getActivity().getResources().getString(StringResIds.alert_selector_writer_storage_permission_content), 1).showDialog(getFragmentManager());
        } else {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<File>> loader, List<File> data) {
        adapter.setFiles(data);
        // Shown with animation while resumed, and instantly otherwise, such as when data arrives
        // before the fragment is visible.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Like applyFilter, this is ignored until the adapter exists.
     */
    public void setShowHidden(boolean showHidden) {
        if (adapter != null) {
            adapter.setShowHidden(showHidden);
        }
    }
}
