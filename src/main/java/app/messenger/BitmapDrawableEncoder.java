/*
 * Encodes a BitmapDrawable by taking out its Bitmap and handing it to a wrapped Bitmap encoder, so
 * drawables and plain bitmaps share one encoding path. The encode strategy is also taken from the
 * wrapped encoder.
 */
package app.messenger;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.EncodeStrategy;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceEncoder;

import java.io.File;

/**
 * Encodes {@link BitmapDrawable}s by passing their bitmaps to the given {@link
 * ResourceEncoder}.
 */
public class BitmapDrawableEncoder implements ResourceEncoder<BitmapDrawable> {

    private final BitmapPool bitmapPool;
    private final ResourceEncoder<Bitmap> bitmapEncoder;

    public BitmapDrawableEncoder(BitmapPool pool, ResourceEncoder<Bitmap> encoder) {
        this.bitmapPool = pool;
        this.bitmapEncoder = encoder;
    }

    @Override
    public boolean encode(
            @NonNull Resource<BitmapDrawable> resource,
            @NonNull File dest,
            @NonNull Options retrievalCallback) {
        // The bitmap is wrapped in a BitmapResource tied to the pool so that it matches the
        // Resource<Bitmap> the bitmap encoder expects. The options pass through unchanged.
        return bitmapEncoder.encode(
                new BitmapResource(resource.get().getBitmap(), bitmapPool), dest, retrievalCallback);
    }

    @NonNull
    @Override
    public EncodeStrategy getEncodeStrategy(@NonNull Options retrievalCallback) {
        // Delegating keeps the drawable's encode strategy the same as the one used for its bitmap.
        return bitmapEncoder.getEncodeStrategy(retrievalCallback);
    }
}
