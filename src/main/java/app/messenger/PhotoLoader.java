/*
 * Loads user avatars into an ImageView with Glide, building photo URLs from the stored server
 * host, the user key, sizes from dimension resources and the session's auth key. A small image,
 * optionally shown while a larger one loads, is saved as a PNG under the user key whenever it
 * arrives from the network, and getCachedPath returns the path of that file. Without a photo index
 * or user key, a gender-based default drawable is shown instead.
 */
package app.messenger;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.miraria.bravotalk.R;
import com.miraria.core.util.FileUtils;

import java.io.File;
import java.util.Locale;

public class PhotoLoader {
    private int thumbWidth;
    private int thumbHeight;
    private int bigThumbWidth;
    private int bigThumbHeight;
    private String host;
    private String photoDir;
    /**
     * Host and sizes are read once; with no stored server address, host stays empty and every load
     * call does nothing. Dimensions are cut to whole pixels, e.g. 48.75 becomes 48.
     */
    public PhotoLoader(Context context) {
        //Load setting first
        ServerAddress s = com.miraria.globalmessenger.util.SessionUtil.getServerAddress(context);
        host = s != null? s.getHost() : "";
        Resources res = context.getResources();
        thumbWidth = (int) res.getDimension(R.dimen.fragment_popup_contact_content_photo_size_width_url);
        thumbHeight = (int) res.getDimension(R.dimen.fragment_popup_contact_content_photo_size_height_url);
        bigThumbWidth = (int) res.getDimension(R.dimen.fragment_popup_big_contact_content_photo_size_width_url);
        bigThumbHeight = (int) res.getDimension(R.dimen.fragment_popup_big_contact_content_photo_size_height_url);
        photoDir = com.miraria.globalmessenger.FileStorage.getPhotosDir(context);
    }

    public void load(final Context context, RequestManager glide, String userKey, long idx, boolean isForemaile, final ImageView imageView) {
        load(context, glide, userKey, idx, isForemaile, imageView, false);
    }

    public void load(final Context context, RequestManager glide, final String userKey, long idx,
                     boolean isForemaile, final ImageView imageView, boolean enableBigThumb) {
        // Returns without touching the view when no host is known, so whatever image it already
        // shows stays.
        if(TextUtils.isEmpty(host) || imageView == null) {
            return;
        }

        // This drawable is the placeholder and error image for remote loads, and the image itself
        // when there is nothing remote to load.
        int rid = isForemaile ? R.drawable.ic_no_photo_woman
                : R.drawable.ic_no_photo_man;

        // A photo index of 0 or an empty user key means there is no remote photo.
        if (idx != 0 && !TextUtils.isEmpty(userKey)) {
            String authkey = com.miraria.globalmessenger.util.SessionUtil.getAuthKey(context);
        if (enableBigThumb) {

            // Signing with idx gives Glide a separate cache entry per index, so a new idx fetches
            // the photo again instead of reusing the cached one.
            ImageOptions thumbOptions = new ImageOptions()
                    .placeholder(rid).error(rid)
                    .signature(new LongSignature(idx));
            final String smallUrl = String.format(Locale.ENGLISH,
                    "%s%s/eapproval/photo_mobiletalk.php?userkey=%s&width=%d&height=%d&authkey=%s",
                    "https://", host, userKey, thumbWidth, thumbHeight, authkey);

            ImageOptions fullOptions = new ImageOptions()
                    .placeholder(rid)
                    .signature(new LongSignature(idx));
            // Differs from smallUrl only in width and height.
            String bigUrl = String.format(Locale.ENGLISH,
                    "%s%s/eapproval/photo_mobiletalk.php?userkey=%s&width=%d&height=%d&authkey=%s",
                    "https://", host, userKey, bigThumbWidth, bigThumbHeight, authkey);
            // The small image is requested as the thumbnail of the big one and is shown until the
            // big one arrives; only the thumbnail falls back to the error drawable.
            glide.load(bigUrl).apply(fullOptions)
                    .thumbnail(
                            glide.load(smallUrl).apply(thumbOptions)
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                            // Only network results are saved, not ones served from
                                            // Glide's caches, and only bitmap drawables can be
                                            // written; returning false lets Glide still display
                                            // the image.
                                            if(dataSource == com.bumptech.glide.load.DataSource.REMOTE) {
                                                if (drawable instanceof BitmapDrawable) {
                                                    saveBitmap(userKey, ((BitmapDrawable)drawable).getBitmap());
                                                }
                                            }
                                            return false;
                                        }

                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            // Returning false leaves failure handling, including
                                            // the error drawable, to Glide.
                                            return false;
                                        }
                                    })

                    )
                    .into(imageView);
        } else {

            ImageOptions thumbOptions = new ImageOptions()
                    .placeholder(rid).error(rid)
                    .signature(new LongSignature(idx));
            String smallUrl = String.format(Locale.ENGLISH,
                    "%s%s/eapproval/photo_mobiletalk.php?userkey=%s&width=%d&height=%d&authkey=%s",
                    "https://", host, userKey, thumbWidth, thumbHeight, authkey);

            // Same small request as the thumbnail above, loaded directly and saved the same way.
            glide.load(smallUrl).apply(thumbOptions)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable drawable, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            if(dataSource == com.bumptech.glide.load.DataSource.REMOTE) {
                                if (drawable instanceof BitmapDrawable) {
                                    saveBitmap(userKey, ((BitmapDrawable)drawable).getBitmap());
                                }
                            }
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                    }).into(imageView);
        }
        } else {
            // The gender drawable is loaded as a resource, with the shared default avatar as
            // placeholder.
            ImageOptions defaultOptions = new ImageOptions()
                    .placeholder(AvatarDefaults.DEFAULT);
            glide.load(rid).apply(defaultOptions).into(imageView);
        }

    }

    /**
     * Writes the bitmap as a PNG in the photos folder, using the user key as the file name;
     * getCachedPath builds the same path.
     */
    private void saveBitmap(String userKey, Bitmap bitmap) {
        File photoFile = new File(photoDir, userKey);
        FileUtils.saveBitmapAsPng(photoFile, bitmap);
    }

    /**
     * Builds the path without checking that the file exists; it matches where saveBitmap writes as
     * long as getPhotosDir returns the same folder.
     */
    public static String getCachedPath(Context context, String userKey) {
        String bitmapDir = com.miraria.globalmessenger.FileStorage.getPhotosDir(context);
        String path = FileUtils.buildPath(bitmapDir, userKey);
        return path;
    }
}
