/*
 * Turns a key into a content Uri under a fixed authority by URL-encoding the key and appending it.
 * Results are cached per key in a static map, and the method is synchronized so concurrent callers
 * share one map.
 */
package app.messenger;

import android.net.Uri;

import androidx.annotation.GuardedBy;
import androidx.collection.ArrayMap;

/**
 * Converts phenotype key strings to content Uris and caches them.
 */

public final class PhenotypeUris
{
    @GuardedBy("PhenotypeConstants.class")
    private static final ArrayMap<String, Uri> uriCache = new ArrayMap<>();

    public static synchronized Uri getPhenotypeUri(String key){
        Uri uri = uriCache.get(key);
        if (uri == null) {
            // Encoding keeps reserved characters out of the path, so "a b" becomes "a%20b".
            String encoded = Uri.encode(key);
            String encodedString = String.valueOf(encoded);
            // An empty key yields the bare authority Uri.
            uri = Uri.parse(encodedString.length() != 0 ? "content://com.google.android.gms.phenotype/".concat(encodedString) : new String("content://com.google.android.gms.phenotype/"));
            uriCache.put(key, uri);
        }
        return uri;
    }
}
