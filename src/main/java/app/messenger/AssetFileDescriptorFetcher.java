/*
 * Supplies Glide with a read-only AssetFileDescriptor for a content Uri. The LocalUriFetcher base
 * calls loadResource to open the descriptor and close to release it. getDataClass declares the
 * produced type so Glide can match this fetcher to AssetFileDescriptor loads.
 */
package app.messenger;

import com.bumptech.glide.load.data.LocalUriFetcher;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A {@link LocalUriFetcher} that obtains an {@link AssetFileDescriptor} for a {@link Uri}
 * using the given {@link ContentResolver}.
 */
public final class AssetFileDescriptorFetcher extends LocalUriFetcher<AssetFileDescriptor> {

  public AssetFileDescriptorFetcher(ContentResolver contentResolver, Uri uri) {
    super(contentResolver, uri);
  }

  @Override
  protected AssetFileDescriptor loadResource(Uri uri, ContentResolver contentResolver)
      throws FileNotFoundException {
    AssetFileDescriptor descriptor = contentResolver.openAssetFileDescriptor(uri, "r");
    // A provider may return null instead of throwing. Turning that into FileNotFoundException
    // makes the load fail instead of passing null on.
    if (descriptor == null) {
      throw new FileNotFoundException("FileDescriptor is null for: " + uri);
    }
    return descriptor;
  }

  @Override
  protected void close(AssetFileDescriptor data) throws IOException {
    data.close();
  }

  @NonNull
  @Override
  public Class<AssetFileDescriptor> getDataClass() {
    return AssetFileDescriptor.class;
  }
}
