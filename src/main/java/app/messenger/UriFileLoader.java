/*
 * Lets Glide resolve a media Uri to the File it is stored in. handles decides which Uris qualify.
 * buildLoadData pairs a key built from the Uri with a FilePathFetcher, which looks up the path in
 * the content provider and reports the result through Glide's callback. The nested factory returns
 * a new loader on each convert call.
 */
package app.messenger;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileNotFoundException;

public final class UriFileLoader implements ModelLoader<Uri, File> {
    private final Context context;

    public UriFileLoader(Context context) {
        this.context = context;
    }

    @Override
    public LoadData<File> buildLoadData(
            @NonNull Uri mediaStoreImageUri,
            int width,
            int height,
            @NonNull com.bumptech.glide.load.Options options) {
        // The key depends on the Uri alone; width, height and options do not change it.
        return new LoadData<>(
                new ObjectKey(mediaStoreImageUri),
                new FilePathFetcher(context, mediaStoreImageUri));
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        return MediaUris.isMediaUri(uri);
    }

    public static final class UriFileLoaderFactory implements Converter<Uri, File> {
        private final Context context;

        public UriFileLoaderFactory(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ModelLoader<Uri, File> convert(MultiModelLoaderFactory multiFactory) {
            return new UriFileLoader(context);
        }

        @Override
        public void reset() {
        }
    }

    private static class FilePathFetcher implements DataFetcher<File> {
        /**
         * Only the DATA column is requested, because it holds the file system path of the media
         * row.
         */
        private static final String[] PROJECTION = { MediaStore.Images.Media.DATA };

        private final Context context;
        private final Uri uri;

        FilePathFetcher(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        @Override
        public void loadData(
                @NonNull com.bumptech.glide.Priority priority, @NonNull DataCallback<? super File> callback) {
            Cursor cursor =
                    context.getContentResolver().query(uri, PROJECTION, null /*selection*/, null /*selectionArgs*/,
                            null /*sortOrder*/);
            String filePath = null;
            if (cursor != null) {
                try {
                    // Only the first row is read, and an empty cursor leaves filePath null.
                    if (cursor.moveToFirst()) {
                        filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading the column throws.
                    cursor.close();
                }
            }

            // A null cursor, no rows and an empty path all end in onLoadFailed with a
            // FileNotFoundException naming the Uri.
            if (TextUtils.isEmpty(filePath)) {
                callback.onLoadFailed(new FileNotFoundException("Failed to find file path for: " + uri));
                return;
            }
            callback.onDataReady(new File(filePath));
        }

        /**
         * There is nothing to release or cancel, because loadData closes its cursor before it
         * returns.
         */
        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<File> getDataClass() {
            return File.class;
        }

        @NonNull
        @Override
        public com.bumptech.glide.load.DataSource getDataSource() {
            // LOCAL tells Glide the file came from the device.
            return com.bumptech.glide.load.DataSource.LOCAL;
        }
    }
}
