/*
 * Reads one directory on a loader worker thread and hands the sorted files to the loader's
 * callbacks. loadInBackground lists and sorts the files. deliverResult caches the list and passes
 * it on only while the loader is started. onStartLoading replays the cached list and loads again
 * only when nothing is cached or the content was marked as changed. Reset drops the cache, so the
 * next start lists the directory again.
 */
package com.garteno.multipleselection;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Lists one directory off the main thread: folders first, then files, each by name (hidden entries
 * included; the adapter decides whether to show them). The result is kept and delivered again when
 * the list comes back.
 */
public class FileListLoader extends AsyncTaskLoader<List<File>> {
    private final String path;
    private List<File> result;

    public FileListLoader(Context context, String path) {
        super(context);
        this.path = path;
    }

    @Override
    public List<File> loadInBackground() {
        List<File> files = new ArrayList<>();
        // listFiles returns null when the path is not a directory or cannot be listed, and a null
        // path is treated the same way; both end as an empty list, not an error.
        File[] entries = path != null ? new File(path).listFiles() : null;
        if (entries == null) {
            return files;
        }
        for (File f : entries) {
            // Files that cannot be read are left out, so they never reach the adapter or the
            // selection.
            if (f.canRead()) {
                files.add(f);
            }
        }
        Collections.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Directories come first, then both groups by lower-cased name: given "b.txt",
                // "Music" and "a", the order is "Music", "a", "b.txt" when "Music" is the only
                // directory.
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().toLowerCase(Locale.ROOT).compareTo(b.getName().toLowerCase(Locale.ROOT));
            }
        });
        return files;
    }

    @Override
    public void deliverResult(List<File> data) {
        // A result that arrives after reset is dropped, so the stale list is neither cached nor
        // delivered.
        if (isReset()) {
            return;
        }
        // Cached even while the loader is stopped, so onStartLoading can hand it over later
        // without another disk read.
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // Replays the cached list at once on restart, for example after a rotation.
        if (result != null) {
            deliverResult(result);
        }
        // takeContentChanged clears the changed flag as it reads it, so one change triggers one
        // reload.
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Only a load already running is cancelled; the cached result is kept for the next start.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        // Set to null after stopping, so a later start lists the directory again.
        result = null;
    }
}
