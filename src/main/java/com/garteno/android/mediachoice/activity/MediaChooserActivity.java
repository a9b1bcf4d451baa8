/*
 * Builds its grid in code, loads item ids from MediaStore newest first into items, and keeps
 * picked URIs in selected in tap order. toggle is the only place the selection changes: it adds,
 * removes or refuses at the limit, then updates the title count and asks for the menu again so
 * Done is enabled only while something is picked. Cells load their thumbnails through Glide.
 */
package com.garteno.android.mediachoice.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick photos (type image/*) or videos (type video/*) from the device media store in
 * a grid, at most BUNDLE_MAX_LIMIT_NUMBER of them (no limit when 0 or absent). Done returns the
 * content URIs of the picked items, in the order picked, in the "files" extra with RESULT_OK.
 */
public class MediaChooserActivity extends AppCompatActivity {
    public static final String BUNDLE_MAX_LIMIT_NUMBER = "BUNDLE_MAX_LIMIT_NUMBER";
    private static final int MENU_DONE = Menu.FIRST;

    /**
     * Every media URI of the chosen collection in query order; grid positions index straight into
     * it.
     */
    private final List<Uri> items = new ArrayList<Uri>();
    /**
     * Held in pick order, which becomes the order of the result extra.
     */
    private final ArrayList<Uri> selected = new ArrayList<Uri>();
    private int maxLimit;
    private boolean video;
    private MediaAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        maxLimit = intent.getIntExtra(BUNDLE_MAX_LIMIT_NUMBER, 0);
        // A type starting with video selects the video collection; a missing or any other type
        // means images.
        video = intent.getType() != null && intent.getType().startsWith("video");

        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        // 2 dp converted to pixels, e.g. (int)(2 × 3.0) = 6 px at density 3.0.
        int spacing = (int) (2 * getResources().getDisplayMetrics().density);
        grid.setHorizontalSpacing(spacing);
        grid.setVerticalSpacing(spacing);
        adapter = new MediaAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(items.get(position));
            }
        });
        setContentView(grid);
        // The query runs here, on the calling thread, before the grid is first drawn.
        loadMedia();
    }

    private void loadMedia() {
        Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.MediaColumns._ID};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(collection, projection, null, null,
                    MediaStore.MediaColumns.DATE_ADDED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // Each row's _ID is appended to the collection URI to form that item's content
                    // URI.
                    items.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
                }
            }
        } catch (SecurityException e) {
            // without the storage permission the grid stays empty
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void toggle(Uri uri) {
        // A tap on a picked item always removes it, even at the limit.
        if (selected.remove(uri)) {
            adapter.notifyDataSetChanged();
        } else if (maxLimit > 0 && selected.size() >= maxLimit) {
            Toast.makeText(this, "Up to " + maxLimit, Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(uri);
            adapter.notifyDataSetChanged();
        }
        // The title shows the count, such as 2, or nothing when the selection is empty.
        setTitle(selected.isEmpty() ? "" : String.valueOf(selected.size()));
        invalidateOptionsMenu();
    }

    public List<Uri> getSelectedItems() {
        // Returns the live list, not a copy; changes made through it skip toggle's title and menu
        // updates.
        return selected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_DONE, Menu.NONE, android.R.string.ok)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Done cannot be pressed while the selection is empty.
        menu.findItem(MENU_DONE).setEnabled(!selected.isEmpty());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_DONE) {
            // URIs are sent as strings because the extra is a string list; the caller parses them
            // back.
            ArrayList<String> files = new ArrayList<String>();
            for (Uri uri : selected) {
                files.add(uri.toString());
            }
            Intent data = new Intent();
            data.putStringArrayListExtra("files", files);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(MediaChooserActivity.this);
                // A new cell is a third of the grid width, or 120 dp (360 px at density 3.0) when
                // the grid has no width yet.
                int size = parent.getWidth() > 0 ? parent.getWidth() / 3
                        : (int) (120 * getResources().getDisplayMetrics().density);
                imageView.setLayoutParams(new GridView.LayoutParams(size, size));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            Uri uri = items.get(position);
            // picked items are dimmed so the selection shows
            imageView.setAlpha(selected.contains(uri) ? 0.4f : 1f);
            // Glide is bound to the activity and replaces any load still pending on a recycled
            // view.
            Glide.with(MediaChooserActivity.this).load(uri).centerCrop().into(imageView);
            return imageView;
        }
    }
}
