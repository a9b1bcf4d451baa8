/*
 * Small display helpers: converting dp to pixels using the device metrics, reading the thumbnail
 * dimension capped at 512 pixels, and showing a short centred toast.
 */
package app.messenger;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Toast;

public class UiUtils {

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, so 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    public static int getThumbnailSize(Context context) {
        int size = context.getResources().getDimensionPixelSize(Dimens.image_thumbnail_size);
        int maxSize = 512;
        // A resource value above the cap, such as 600, returns 512.
        if (size > maxSize) return maxSize;
        return size;
    }

    public static void showToast(Context context, String msg) {
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

}
