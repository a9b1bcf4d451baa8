/*
 * Queries the device's external MediaStore images on a background thread, newest first, either
 * from every bucket or from one bucket id. It then hands the list and a bucket title to a listener
 * on the main thread. The list starts with one choose-photo entry and then holds one entry per
 * image row. The context is held weakly so a closed screen is not kept alive. If the context is
 * gone or no longer alive when the work ends, the listener is not called and the results are
 * dropped.
 */
package app.messenger;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miraria.bravotalk.R;
import com.miraria.core.util.ActivityState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryLoadTask extends AsyncTask<Void, Object, Void> {
    private String bucketId;
    private String bucketName;
    private WeakReference<Context> contextRef;
    private Uri contentUri;
    private String[] projection;
    private OnImagesLoadedListener listener;
    private ArrayList<PlaceSuggestion> items;

    public interface OnImagesLoadedListener {
        void onImagesLoaded(Context context, ArrayList<PlaceSuggestion> arrayList, String str);
    }

    /**
     * i is the bucket id, and -1 selects all buckets. It is kept as a string because it is passed
     * as the query's selection argument.
     */
    public GalleryLoadTask(Context context, int i, OnImagesLoadedListener onImagesLoadedListener) {
        this.contextRef = new WeakReference(context);
        this.contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        this.projection = new String[]{"_data", "bucket_display_name", "_data", "_display_name", "bucket_id"};
        this.listener = onImagesLoadedListener;
        this.items = new ArrayList();
        this.bucketId = String.valueOf(i);
    }

    @Override
    protected Void doInBackground(Void... voidArr) {
        Context context = (Context) this.contextRef.get();
        if (context == null) {
            return null;
        }
        // This fixed first entry comes before any image rows. It is added even when the query
        // returns nothing.
        this.items.add(new PlaceSuggestion((int) R.drawable.kb_choosephoto));
        Cursor cursor = null;
        try {
            // Bucket -1 queries every row with no selection and takes its title from the
            // all-images string. Any other id filters on bucket_id and leaves the title empty so
            // the first row can fill it.
            if ("-1".equals(this.bucketId)) {
                cursor = ((Context) this.contextRef.get()).getContentResolver().query(this.contentUri, this.projection, null, null, "datetaken DESC");
                this.bucketName = context.getString(R.string.all_image);
            } else {
                cursor = ((Context) this.contextRef.get()).getContentResolver().query(this.contentUri, this.projection, "bucket_id = ?", new String[]{this.bucketId}, "datetaken DESC");
                this.bucketName = "";
            }
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("bucket_display_name");
                int columnIndex2 = cursor.getColumnIndex("_data");
                int columnIndex3 = cursor.getColumnIndex("_data");
                int columnIndex4 = cursor.getColumnIndex("bucket_id");
                // Only the first row supplies the bucket name. All rows share one bucket when
                // filtered, and for -1 the resource string is kept.
                if (TextUtils.isEmpty(this.bucketName)) {
                    this.bucketName = cursor.getString(columnIndex);
                }
                // A do-while is used because moveToFirst has already placed the cursor on the
                // first row. Using while(moveToNext) here would skip that row.
                do {
                    String string = cursor.getString(columnIndex2);
                    String string2 = cursor.getString(columnIndex3);
                    cursor.getString(columnIndex4);
                    PlaceSuggestion placeSuggestion = new PlaceSuggestion();
                    placeSuggestion.setMainText(this.bucketName);
                    placeSuggestion.setDescription(string);
                    placeSuggestion.setImagePath(string2);
                    placeSuggestion.setType(-1);
                    this.items.add(placeSuggestion);
                } while (cursor.moveToNext());
            }
            return null;
        } finally {
            // Runs even if the query or a read throws, so the cursor is always released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    protected void onPostExecute(Void voidR) {
        super.onPostExecute(voidR);
        Context context = (Context) this.contextRef.get();
        // Results are delivered only while the context still exists and ActivityState reports it
        // alive.
        if (context != null && ActivityState.isContextAlive(context)) {
            this.listener.onImagesLoaded(context, this.items, this.bucketName);
        }
    }
}
