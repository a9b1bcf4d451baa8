/*
 * Contract for a bitmap store keyed by width, height and config, with byte-size accounting,
 * removal of the last entry and debug descriptions.
 */
package app.messenger;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

interface BitmapCache {

    public int sizeOf(Bitmap bitmap);

    public String keyFor(int width, int height, Bitmap.Config config);

    @Nullable
    public Bitmap get(int width, int height, Bitmap.Config config);

    public void put(Bitmap bitmap);

    @Nullable
    public Bitmap removeLast();

    public String describeBitmap(Bitmap bitmap);
}
