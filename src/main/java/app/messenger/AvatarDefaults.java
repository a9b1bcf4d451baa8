/*
 * Constants only, with a private constructor so no instance is made. All the placeholder names
 * point at the same drawable. circleTransform is the same CircleCrop object as CIRCLE, so requests
 * using either name share one transformation.
 */
package app.messenger;

import android.graphics.Bitmap;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.miraria.bravotalk.R;

/**
 * Shared image defaults of the app's Glide requests: placeholder images, the round crop of avatars
 * and thumbnails, and the disk cache strategy of previews.
 */
public final class AvatarDefaults {

    /** Image shown while an image loads or when it has none. */
    public static final int DEFAULT = R.drawable.fl_placeholder_bg;
    /**
     * Further placeholder names alongside DEFAULT; changing the image means changing each of these
     * lines.
     */
    public static final int DEFAULT_AVATAR = R.drawable.fl_placeholder_bg;
    public static final int defaultImage = R.drawable.fl_placeholder_bg;
    public static final int GROUP = R.drawable.fl_placeholder_bg;
    public static final int PHOTO_PLACEHOLDER = R.drawable.fl_placeholder_bg;
    public static final int EMOJI_PLACEHOLDER = R.drawable.fl_placeholder_bg;

    /** Round crop of avatars and thumbnails. */
    public static final Transformation<Bitmap> CIRCLE = new CircleCrop();
    public static final Transformation<Bitmap> circleTransform = CIRCLE;

    /** Previews keep both the source and the decoded image on disk. */
    public static final DiskCacheStrategy DISK_CACHE = DiskCacheStrategy.ALL;

    private AvatarDefaults() {
    }
}
