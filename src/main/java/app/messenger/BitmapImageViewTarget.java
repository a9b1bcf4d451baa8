/*
 * Glide target that shows each loaded Bitmap by passing it to the wrapped ImageView's
 * setImageBitmap when Glide delivers the resource.
 */
package app.messenger;

import com.bumptech.glide.request.target.ImageViewTarget;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class BitmapImageViewTarget extends ImageViewTarget<Bitmap>
{
    public BitmapImageViewTarget(final ImageView imageView) {
        super(imageView);
    }

    @Override
    protected void setResource(final Bitmap bitmap) {
        this.view.setImageBitmap(bitmap);
    }
}
