/*
 * Popup that shows an eraser settings view and relays its events: a changed Paint or a clear
 * request is forwarded to the registered PaintListener, if there is one. getPaint reads the
 * default paint from that same view.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.Display;
import android.view.WindowManager;

public class PaintPopupWindow extends CustomPopupWindow implements EraserSettingsView.EraserListener {
    private EraserSettingsView eraserSettingsView;
    private PaintListener listener;

    public interface PaintListener {
        void onPaintChanged(Paint paint);

        void onPaintCleared();
    }

    public PaintPopupWindow(Context ctx) {
        super(ctx);
        // A background drawable of color 0 makes the popup transparent, and focusable lets it take
        // input.
        setBackgroundDrawable(new ColorDrawable(0));
        setFocusable(true);
        this.eraserSettingsView = new EraserSettingsView(ctx);
        // The popup registers itself as the view's listener, so the view's clear and change events
        // arrive in onClear and onEraserChanged.
        this.eraserSettingsView.setListener(this);
        setContentView(this.eraserSettingsView);
        Display display = ((WindowManager) ctx.getSystemService("window")).getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        int min = Math.min(w, h);
    }

    public void setOnPaintListener(PaintListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClear() {
        // Without a listener, clear and change events are dropped.
        if (this.listener != null) {
            this.listener.onPaintCleared();
        }
    }

    public Paint getPaint() {
        return this.eraserSettingsView.getDefaultPaint();
    }

    @Override
    public void onEraserChanged(Paint paint) {
        if (this.listener != null) {
            this.listener.onPaintChanged(paint);
        }
    }
}
