/*
 * Decodes a ByteBuffer into a Glide Bitmap resource on Android P and later. It wraps the buffer as
 * an ImageDecoder source and hands it to Glide's ImageDecoder-based bitmap decoder.
 */
package app.messenger;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.bitmap.BitmapImageDecoderResourceDecoder;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.ResourceDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Decodes bitmap from {@link ByteBuffer}. */
@RequiresApi(Build.VERSION_CODES.P)
public final class ByteBufferBitmapDecoder implements ResourceDecoder<ByteBuffer, Bitmap> {

    /**
     * One delegate per decoder instance, reused for every decode call.
     */
    private final BitmapImageDecoderResourceDecoder decoder = new BitmapImageDecoderResourceDecoder();

    @Override
    @Nullable
    public Resource<Bitmap> decode(
            @NonNull ByteBuffer source, int width, int height, @NonNull Options options)
            throws IOException {
        // ImageDecoder needs API 28, hence the class-level requirement. The actual decoding is
        // delegated to BitmapImageDecoderResourceDecoder.
        ImageDecoder.Source decodeSource = ImageDecoder.createSource(source);
        // The target width, height and options pass through unchanged, and the result may be null.
        return decoder.decode(decodeSource, width, height, options);
    }

    @Override
    public boolean handles(@NonNull ByteBuffer source, @NonNull Options options) {
        // Every buffer is accepted, so data that cannot be decoded is only found when decode runs.
        return true;
    }
}
