/*
 * Chooses a view target from the requested resource class: exactly Bitmap gives a
 * BitmapImageViewTarget, any Drawable type gives a DrawableImageViewTarget, and anything else is
 * rejected.
 */
package app.messenger;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.bumptech.glide.request.target.ViewTarget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;

public class ImageViewTargetFactory {
    @NonNull
    public <Z> ViewTarget<ImageView, Z> buildTarget(@NonNull ImageView view, @NonNull Class<Z> cls) {
        if (Bitmap.class.equals(cls)) {
            return (ViewTarget<ImageView, Z>) new BitmapImageViewTarget(view);
        }
        // isAssignableFrom also accepts subclasses, so a request for BitmapDrawable gets a
        // DrawableImageViewTarget.
        if (Drawable.class.isAssignableFrom(cls)) {
            return (ViewTarget<ImageView, Z>) new DrawableImageViewTarget(view);
        }
        // The message names the class that was refused and suggests transcoding to a type that is
        // handled.
        StringBuilder sb = new StringBuilder();
        sb.append("Unhandled class: ");
        sb.append(cls);
        sb.append(", try .as*(Class).transcode(ResourceTranscoder)");
        throw new IllegalArgumentException(sb.toString());
    }
}
