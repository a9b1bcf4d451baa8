/*
 * Turns a Glide Drawable resource into bytes by dispatching on the drawable's runtime type. The
 * bitmap of a BitmapDrawable is wrapped in a BitmapResource tied to the pool and passed to the
 * bitmap encoder. A GifDrawable is passed, through its original resource, to the gif encoder. Any
 * other drawable yields null.
 */
package app.messenger;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class DrawableTranscoder implements ResourceTranscoder<Drawable, byte[]> {

    /**
     * Pool handed to BitmapResource.obtain for the bitmap wrapped in the BitmapDrawable branch.
     */
    private final BitmapPool bitmapPool;
    private final ResourceTranscoder<Bitmap, byte[]> bitmapEncoder;
    private final ResourceTranscoder<GifDrawable, byte[]> gifEncoder;

    public DrawableTranscoder(
            @NonNull BitmapPool bitmapPool,
            @NonNull ResourceTranscoder<Bitmap, byte[]> bitmapEncoder,
            @NonNull ResourceTranscoder<GifDrawable, byte[]> gifEncoder) {
        this.bitmapPool = bitmapPool;
        this.bitmapEncoder = bitmapEncoder;
        this.gifEncoder = gifEncoder;
    }

    @Nullable
    @Override
    public Resource<byte[]> transcode(
            @NonNull Resource<Drawable> toTranscode, @NonNull com.bumptech.glide.load.Options options) {
        Drawable drawable = toTranscode.get();
        if (drawable instanceof BitmapDrawable) {
            return bitmapEncoder.transcode(
                    BitmapResource.obtain(((BitmapDrawable) drawable).getBitmap(), bitmapPool),
                    options);
        } else if (drawable instanceof GifDrawable) {
            // The original resource is reused rather than rewrapped, so the GIF encoder works on
            // the same Resource object.
            return gifEncoder.transcode(castToGifResource(toTranscode), options);
        } else {
            // We can only handle BitmapDrawables and GifDrawables.
            return null;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @NonNull
    private static Resource<GifDrawable> castToGifResource(@NonNull Resource<Drawable> resource) {
        // The cast is sound only because transcode has already checked that the drawable is a
        // GifDrawable; it goes through the raw type because the two generic types cannot be
        // converted directly.
        return (Resource<GifDrawable>) (Resource) resource;
    }
}
