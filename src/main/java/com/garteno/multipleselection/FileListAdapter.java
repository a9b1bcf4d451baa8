/*
 * Feeds a ListView with the entries of one directory and lets it be narrowed by typed text.
 * setFiles and setShowHidden replace the full entry list or the hidden-file flag, then re-run the
 * filter with the last text used. The filter copies the full list under a lock, keeps the matching
 * entries and swaps them in as the shown list. getView reads only the shown list, marking each row
 * activated when its entry is selected.
 */
package com.garteno.multipleselection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the file chooser's directory list, one FileEntry per file; folders end with "/". Hidden
 * files are shown only when asked; the filter keeps the entries whose name contains the typed text.
 */
public class FileListAdapter extends BaseAdapter implements Filterable {
    private final LayoutInflater inflater;
    /**
     * Every entry given by setFiles. It is guarded by its own monitor because the filter reads it
     * off the main thread.
     */
    private final List<FileEntry> allEntries = new ArrayList<>();
    /**
     * The current filtered view. It is always replaced as a whole, never changed in place, so the
     * list never sees a half-built result.
     */
    private List<FileEntry> shown = new ArrayList<>();
    private Filter filter;
    private boolean showHidden;
    /**
     * Kept so that a new file list or a change of the hidden flag is filtered by the same text
     * again. It stays null until the first filtering, and null means no text.
     */
    private CharSequence lastConstraint;

    public FileListAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * A null list leaves the adapter empty. The rows only change once the filter publishes, not
     * when this method returns.
     */
    public void setFiles(List<File> files) {
        synchronized (allEntries) {
            allEntries.clear();
            if (files != null) {
                for (File f : files) {
                    allEntries.add(new FileEntry(f));
                }
            }
        }
        getFilter().filter(lastConstraint);
    }

    /**
     * Hidden entries are already in allEntries, so toggling this only needs a new filter pass, not
     * a reload of the directory.
     */
    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
        getFilter().filter(lastConstraint);
    }

    public void clear() {
        synchronized (allEntries) {
            allEntries.clear();
        }
        // Clears the rows at once, without a filter pass.
        shown = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across filter passes; the same file
        // can get a different id after the list narrows.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when there is one. The platform activated list item highlights a
        // row when setActivated(true) is called on it.
        View row = convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_activated_1, parent, false);
        FileEntry entry = shown.get(position);
        File file = entry.getFile();
        TextView text = row.findViewById(android.R.id.text1);
        text.setText(file.isDirectory() ? file.getName() + "/" : file.getName());
        // The selection highlight comes from the FileEntry, so a recycled row always reflects its
        // current entry, not the state of the row's previous use.
        row.setActivated(entry.isSelected());
        return row;
    }

    @Override
    public Filter getFilter() {
        // The filter is created lazily and only once, so its state stays with it across calls.
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<FileEntry> matches = new ArrayList<>();
                    // Matching ignores case: typing "Doc" gives key "doc", which keeps "MyDocs"
                    // and leaves out "notes.txt". Null or empty text keeps every entry that passes
                    // the hidden check.
                    String key = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                    lastConstraint = constraint;
                    List<FileEntry> snapshot;
                    synchronized (allEntries) {
                        snapshot = new ArrayList<>(allEntries);
                    }
                    for (FileEntry e : snapshot) {
                        // The hidden check comes before the name check, so a hidden file stays out
                        // while showHidden is false, even when its name matches.
                        if (!showHidden && e.getFile().isHidden()) {
                            continue;
                        }
                        if (key.isEmpty() || e.getFile().getName().toLowerCase(Locale.ROOT).contains(key)) {
                            matches.add(e);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = matches;
                    results.count = matches.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread, so swapping the reference and notifying here keeps
                    // getView and getCount consistent with each other.
                    shown = (List<FileEntry>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
