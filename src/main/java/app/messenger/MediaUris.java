/*
 * Static checks that classify Uris as MediaStore content Uris, image or video, and bound thumbnail
 * dimensions.
 */
package app.messenger;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;

public final class MediaUris {

    public static boolean isMediaUri(Uri uri) {
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && MediaStore.AUTHORITY.equals(uri.getAuthority());
    }

    private static boolean isVideoPath(Uri uri) {
        return uri.getPathSegments().contains("video");
    }

    public static boolean isImageMediaUri(Uri uri) {
        return isMediaUri(uri) && !isVideoPath(uri);
    }

    public static boolean isVideoMediaUri(Uri uri) {
        return isMediaUri(uri) && isVideoPath(uri);
    }

    public static boolean isValidThumbnailSize(int width, int height) {
        // Integer.MIN_VALUE is excluded as a size; otherwise the bounds are inclusive, so 512 by
        // 384 passes and 513 by 384 fails.
        return width != Integer.MIN_VALUE && height != Integer.MIN_VALUE
                && width <= 512
                && height <= 384;
    }
}
