/*
 * Shows a PenStylePanel in a popup, forwards the panel's pen changes to an OnPaintChangeListener,
 * and resizes the window as the panel changes state. showAt records the anchor, shows the popup
 * below it and picks a height from the current style; onStateChanged picks a height from the
 * panel's open, tab and mini flags. Both then call updatePosition, which clamps the width to the
 * display's shorter side and the height to the space left beside the anchor.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Paint;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.garteno.android.painting.DisplayUtil;
import com.garteno.android.painting.PaintingResources;
import com.garteno.android.painting.imageview.penstyle.PenStylePanel;

public class PenStylePopup extends CustomPopupWindow implements PenStylePanel.PenStyleListener {

    public interface OnPaintChangeListener {
        void onPaintChanged(Paint paint, int currentStyle);
    }

    private Context context;
    private PenStylePanel penStylePanel;

    private WindowManager windowManager;
    private int screenSize;

    private OnPaintChangeListener listener;
    private View anchorView;
    private int popupWidth;
    private int popupHeight;

    public PenStylePopup(Context context) {
        super(context);
        setBackgroundDrawable(context.getResources().getDrawable(PaintingResources.style_window_bg));
        this.context = context;
        penStylePanel = new PenStylePanel(context);
        penStylePanel.setListener(this);
        setContentView(penStylePanel);
        setFocusable(true);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Taken once at construction; the shorter side is used as the width limit so the clamp
        // holds in either orientation.
        screenSize = Math.min(display.getWidth(), display.getHeight());
    }

    public int getCurrentStyle() {
        return penStylePanel.getCurrentStyle();
    }

    public void setOnPaintChangeListener(OnPaintChangeListener listener) {
        this.listener = listener;
    }

    public void updatePosition() {

        // Nothing to size against until showAt has recorded an anchor.
        if (anchorView == null) {
            return;
        }

        Display display = windowManager.getDefaultDisplay();
        int height = display.getHeight();

        // Example: display height 1920, anchor 120 tall, popupHeight 1900: 1900 > 1800, so the
        // height becomes 1920 − 120 − 40 = 1740; a popupHeight of 840 is kept as is.
        update(popupWidth > screenSize ? screenSize : popupWidth,
                popupHeight > (height - anchorView.getHeight()) ? (height - anchorView.getHeight() - 40) : popupHeight);
    }

    public Paint getPaint() {
        return penStylePanel.getDefaultPaint();
    }

    public void showAt(View anchor) {
        anchorView = anchor;
        penStylePanel.getColorPicker().refresh();
        // The popup is shown before its size is chosen and then resized by updatePosition; the y
        // offset places it 10 px below the anchor.
        showAsDropDown(anchor, 0, 10);
        // Style 2 gets the taller 340 dp layout; every other style gets 280 dp.
        if (penStylePanel.getCurrentStyle() == 2) {
            popupHeight = DisplayUtil.dpToPx(context, 340);
        } else {
            popupHeight = DisplayUtil.dpToPx(context, 280);
        }
        popupWidth = DisplayUtil.dpToPx(context, 300);
        updatePosition();
    }

    @Override
    public void onPenChanged(Paint paint, int currentStyle) {
        if (listener != null) {
            listener.onPaintChanged(paint, currentStyle);
        }
    }

    @Override
    public void onStateChanged(boolean isOpen, boolean alphAbetTabIsVisible, boolean mini) {
        // Open with the alphabet tab 400 dp, open without it 360 dp, closed with it 340 dp, closed
        // without it 280 dp.
        if (isOpen) {
            if (alphAbetTabIsVisible) {
                popupHeight = DisplayUtil.dpToPx(context, 400);
            } else {
                popupHeight = DisplayUtil.dpToPx(context, 360);
            }
        } else if (alphAbetTabIsVisible) {
            popupHeight = DisplayUtil.dpToPx(context, 340);
        } else {
            popupHeight = DisplayUtil.dpToPx(context, 280);
        }

        // mini overrides all four cases above with 200 dp.
        if (mini) {
            popupHeight = DisplayUtil.dpToPx(context, 200);
        }

        popupWidth = DisplayUtil.dpToPx(context, 300);

        updatePosition();
    }
}
