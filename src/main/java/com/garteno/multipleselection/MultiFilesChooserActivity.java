/*
 * A file chooser screen that lets the user select several files. The layout is built in code: a
 * path label above a container that shows one MultiFileListFragment per directory. Opening a
 * directory replaces the fragment and adds a back-stack entry, while tapping a file toggles its
 * path in an ordered set, and the done item is enabled only while that set is not empty. The
 * selection, the current path and the container id are saved with the instance state so a
 * recreated activity restores the same view.
 */
package com.garteno.multipleselection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Lets the user pick several files from the device storage. Each directory is shown by a
 * MultiFileListFragment; a tapped directory opens, a tapped file is selected or unselected. Done
 * returns the selected files as URI strings in the "files" extra with RESULT_OK; back from the
 * start directory cancels.
 */
public class MultiFilesChooserActivity extends AppCompatActivity {
    /**
     * Menu.FIRST as the id of the only menu item, so it cannot collide with items the platform
     * adds.
     */
    private static final int MENU_DONE = Menu.FIRST;

    /**
     * A LinkedHashSet, so each path appears once and the result keeps the order in which the files
     * were tapped.
     */
    private final Set<String> selectedPaths = new LinkedHashSet<String>();
    private TextView pathView;
    private int containerId;
    private String currentPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        // 8dp in pixels; at a density of 3.0 this gives a padding of 24px.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        root.addView(pathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        // The container id is restored rather than generated again, because the fragment manager
        // puts restored fragments back by container id and a new id would leave them with no
        // container.
        containerId = savedInstanceState != null
                ? savedInstanceState.getInt("container", View.generateViewId()) : View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);

        if (savedInstanceState != null) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList("selected");
            if (saved != null) {
                selectedPaths.addAll(saved);
            }
            // A restored path means the fragment manager is bringing the fragment back itself, so
            // no new fragment is added below.
            currentPath = savedInstanceState.getString("path");
        }
        if (currentPath != null) {
            pathView.setText(currentPath);
        } else {
            // The first launch opens the external storage root without a back-stack entry, which
            // is why back from here cancels instead of popping.
            showDirectory(Environment.getExternalStorageDirectory().getAbsolutePath(), false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("selected", new ArrayList<String>(selectedPaths));
        outState.putString("path", currentPath);
        outState.putInt("container", containerId);
    }

    /**
     * The path label and currentPath are updated before the transaction, so they show the new path
     * even though the commit is carried out asynchronously.
     */
    private void showDirectory(String path, boolean addToBackStack) {
        currentPath = path;
        pathView.setText(path);
        androidx.fragment.app.FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, MultiFileListFragment.newInstance(path));
        if (addToBackStack) {
            // The path is used as the entry's name. onBackPressed only counts the entries and does
            // not look them up by name.
            transaction.addToBackStack(path);
        }
        transaction.commit();
    }

    /**
     * Called by MultiFileListFragment for the tapped entry.
     */
    public void onFileSelected(File file, View view) {
        // Directories always open and are never added to the selection.
        if (file.isDirectory()) {
            showDirectory(file.getAbsolutePath(), true);
            return;
        }
        String path = file.getAbsolutePath();
        // A toggle: remove returns false when the path was not selected, and only then is it
        // added, so a second tap on the same file unselects it.
        if (!selectedPaths.remove(path)) {
            selectedPaths.add(path);
        }
        // The row may be absent; the adapter's own entries still decide the highlight the next
        // time the row is drawn.
        if (view != null) {
            view.setActivated(selectedPaths.contains(path));
        }
        // The count goes in the title, for example "3"; the title is blank when nothing is
        // selected.
        setTitle(selectedPaths.isEmpty() ? "" : String.valueOf(selectedPaths.size()));
        // Makes onPrepareOptionsMenu run again so the done item follows the new selection size.
        invalidateOptionsMenu();
    }

    public String getCurrentPath() {
        return currentPath;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, android.R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Done is disabled while nothing is selected, so an empty list is never returned.
        menu.findItem(MENU_DONE).setEnabled(!selectedPaths.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            ArrayList<String> files = new ArrayList<String>();
            for (String path : selectedPaths) {
                files.add(Uri.fromFile(new File(path)).toString());
            }
            Intent data = new Intent();
            data.putStringArrayListExtra("files", files);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Each back-stack entry is one directory deeper than the one before, so popping moves the
        // label to the parent: "/sdcard/DCIM/Camera" becomes "/sdcard/DCIM". If getParent is null,
        // the path stays as it was.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate();
            String path = new File(currentPath).getParent();
            if (path != null) {
                currentPath = path;
                pathView.setText(path);
            }
            return;
        }
        // With no entries left, the user is back at the start directory, so the chooser closes
        // with RESULT_CANCELED and no data.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
