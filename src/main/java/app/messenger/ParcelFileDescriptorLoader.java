/*
 * Glide fetcher that opens a content URI for reading and yields its ParcelFileDescriptor;
 * LocalUriFetcher calls loadResource to open the data and close to release it.
 */
package app.messenger;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.LocalUriFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ParcelFileDescriptorLoader extends LocalUriFetcher<ParcelFileDescriptor> {
    public ParcelFileDescriptorLoader(ContentResolver contentResolver, Uri uri) {
        super(contentResolver, uri);
    }

    @Override
    protected ParcelFileDescriptor loadResource(Uri uri, ContentResolver contentResolver) throws FileNotFoundException {
        // The asset descriptor is opened read-only through the content resolver, which may return
        // null.
        AssetFileDescriptor afd = contentResolver.openAssetFileDescriptor(uri, "r");
        if (afd != null) {
            // The caller owns the returned descriptor and closes it through close.
            return afd.getParcelFileDescriptor();
        }
        // A null descriptor is reported as FileNotFoundException so Glide treats it as a failed
        // load.
        throw new FileNotFoundException("FileDescriptor is null for: " + uri);
    }

    @Override
    protected void close(ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        parcelFileDescriptor.close();
    }

    @Override
    @NonNull
    public Class<ParcelFileDescriptor> getDataClass() {
        return ParcelFileDescriptor.class;
    }
}
