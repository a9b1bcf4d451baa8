/*
 * Drop-down popup that hosts a PenStyleView for choosing pen paint and passes each paint change on
 * to an optional PaintListener. show records the anchor, refreshes the color picker, opens below
 * the anchor and then sets a 300 x 270 dp target size. updateSize fits that size to the screen and
 * applies it. While the pen view reports tracking, the target height grows to 350 dp, and it
 * returns to 270 dp when tracking ends; each change is followed by a resize.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.garteno.android.painting.DisplayUtil;
import com.garteno.android.painting.PaintingResources;

public class ColorPickerPopup  extends CustomPopupWindow implements PenStyleView.PenStyleListener{
    private int popupHeight;
    private int popupWidth;
    private Context context;
    private WindowManager windowManager;
    private PenStyleView paintView;
    private View anchorView;
    private PaintListener paintListener;
    /**
     * Smaller of the display width and height, taken at construction, so the width limit holds in
     * either orientation.
     */
    private int screenMinSize;
    public ColorPickerPopup(Context ctx) {
        super(ctx);

        setBackgroundDrawable(ctx.getResources().getDrawable(PaintingResources.style_window_bg));
        this.context = ctx;

        setFocusable(true);

        paintView = new PenStyleView(ctx);

        paintView.setListener(this);

        setContentView(paintView);


        windowManager = (WindowManager) ctx.getSystemService(ctx.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();

        screenMinSize = Math.min(display.getWidth(), display.getHeight());
    }

    public void setPaintListener(PaintListener listener) {
        this.paintListener = listener;
    }

    public void show(View view) {
        this.anchorView = view;

        paintView.getColorPicker().refresh();
        showAsDropDown(view, 0, 10);

        popupHeight = DisplayUtil.dpToPx(context, 270.0F);
        popupWidth = DisplayUtil.dpToPx(context, 300.0F);

        updateSize();
    }

    public void updateSize() {
        // Before show has run there is no anchor to measure against, so resizing is skipped.
        if(null == anchorView) {
            return;
        }

        final Display display = windowManager.getDefaultDisplay();



        int display_height = display.getHeight();

        int w = popupWidth;
        int h = popupHeight;

        if(w > screenMinSize) {
            w = screenMinSize;
        }

        // Leaves the anchor's height plus 40 px of the display free. For example, a 1280 px
        // display with a 100 px anchor caps h at 1280 - 100 - 40 = 1140.
        if(h > (display_height - anchorView.getHeight() - 40)) {
            h = display_height - anchorView.getHeight() - 40;
        }
        update(w, h);
    }

    @Override
    public void onPaintChanged(Paint paint) {
        if(null != paintListener) {
            paintListener.onPaintChanged(paint);
        }
    }

    @Override
    public void onTrackingChanged(boolean isTracking) {
        if(true == isTracking) {
            popupHeight = DisplayUtil.dpToPx(context, 350.0F);
        } else {
            popupHeight = DisplayUtil.dpToPx(context, 270.0F);
        }

        updateSize();
    }

    public interface PaintListener {
        void onPaintChanged(Paint paint);
    }

}
