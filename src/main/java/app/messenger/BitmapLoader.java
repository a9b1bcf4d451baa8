/*
 * Decodes an image file into a bitmap no wider than a requested width. It first samples the image
 * down by a power of two, then scales it exactly. decodeScaled reads only the file's bounds, asks
 * calculateSampleSize for a sample factor, then decodes the pixels with that factor.
 */
package app.messenger;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {
    public static Bitmap decodeScaled(String filePath, int width, int height) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // In this bounds-only pass the decode fills outWidth and outHeight without allocating
            // pixels, and calculateSampleSize reads those values.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = calculateSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            // Only the width is enforced and the height follows proportionally; for example, a
            // 2000x1500 decode with width 1000 becomes 1000x750.
            if (bitmap.getWidth() > width) {
                bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), false);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int calculateSampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        int rawHeight = options.outHeight;
        int rawWidth = options.outWidth;
        if (rawHeight > height || rawWidth > width) {
            int halfHeight = rawHeight / 2;
            int halfWidth = rawWidth / 2;
            // The factor doubles while both halved sides still exceed the target. For 4000x3000
            // into 1000x750, the halves 2000x1500 pass at 1, then 2000/2 is not above 1000, so 2
            // is returned.
            while ((halfHeight / sampleSize) > height && (halfWidth / sampleSize) > width) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }
}
