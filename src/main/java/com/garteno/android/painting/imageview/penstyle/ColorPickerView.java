/*
 * Custom view that draws a row of fixed colour swatches and, while a touch is in progress, a
 * second row of shades of the chosen base colour. onTouchEvent turns the finger position into a
 * column and row, pick stores the colour and calls the listener, and setTracking opens or closes
 * the shade row. Opening or closing the row changes the measured height, so each change requests a
 * new layout. baseColor decides which shades are shown, and selectedColor decides which swatch
 * gets the grey frame.
 */
package com.garteno.android.painting.imageview.penstyle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of colour swatches. Touching picks the swatch under the finger; while the finger is down
 * a row of lighter and darker shades of that colour opens below and can be picked by sliding into
 * it. The listener hears each picked colour and when the shade row opens or closes.
 */
public class ColorPickerView extends View {
    /**
     * Top row, one swatch per entry from left to right; the length sets the measured width.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE, Color.RED, 0xFFFF9800, Color.YELLOW,
            0xFF8BC34A, Color.GREEN, 0xFF009688, Color.CYAN, Color.BLUE, 0xFF3F51B5, 0xFF9C27B0,
            Color.MAGENTA, 0xFF795548
    };
    /**
     * Shade factors: below 1 darkens, 1 is the base colour itself, above 1 lightens towards white;
     * only the first seven columns of the lower row react.
     */
    private static final float[] SHADES = {0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f};

    public interface ColorListener {
        /** The shade row opened (true) or closed (false). */
        void onVisibilityChanged(boolean visible);

        void onColorChanged(int color);
    }

    private final Paint swatchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorListener listener;
    /**
     * Colour last picked from either row; baseColor is the top-row swatch whose shades are shown,
     * so the two differ after a shade is picked.
     */
    private int selectedColor = Color.BLACK;
    private int baseColor = Color.BLACK;
    /**
     * True from the first touch until the finger lifts; while true the view is two rows high.
     */
    private boolean tracking;
    private final float density;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        framePaint.setColor(Color.LTGRAY);
    }

    public void setListener(ColorListener listener) {
        this.listener = listener;
    }

    public void setInitColor(int color) {
        selectedColor = color;
        baseColor = color;
        invalidate();
    }

    public int getColor() {
        return selectedColor;
    }

    public boolean isTracking() {
        return tracking;
    }

    /** Closes the shade row and redraws, e.g. before the picker is shown again. */
    public void refresh() {
        setTracking(false);
        requestLayout();
        invalidate();
    }

    /**
     * Each swatch is a 36dp square, e.g. 72 px at density 2.
     */
    private float swatchSize() {
        return 36 * density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At density 2, 16 swatches of 72 px make 1152 px plus padding; the height doubles from 72
        // to 144 px while tracking.
        int width = (int) (COLORS.length * swatchSize()) + getPaddingLeft() + getPaddingRight();
        int rows = tracking ? 2 : 1;
        int height = (int) (rows * swatchSize()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = swatchSize();
        float inset = 3 * density;
        float top = getPaddingTop();
        for (int i = 0; i < COLORS.length; i++) {
            float left = getPaddingLeft() + i * size;
            swatchPaint.setColor(COLORS[i]);
            canvas.drawRect(left + inset, top + inset, left + size - inset, top + size - inset, swatchPaint);
            if (COLORS[i] == baseColor) {
                canvas.drawRect(left + 1, top + 1, left + size - 1, top + size - 1, framePaint);
            }
        }
        if (tracking) {
            top += size;
            for (int i = 0; i < SHADES.length; i++) {
                float left = getPaddingLeft() + i * size;
                int shade = shade(baseColor, SHADES[i]);
                swatchPaint.setColor(shade);
                canvas.drawRect(left + inset, top + inset, left + size - inset, top + size - inset, swatchPaint);
                // Shade 1f reproduces the opaque base colour exactly, so right after a top-row
                // pick the fourth shade is framed.
                if (shade == selectedColor) {
                    canvas.drawRect(left + 1, top + 1, left + size - 1, top + size - 1, framePaint);
                }
            }
        }
    }

    /** Scales the colour towards black (factor below 1) or towards white (above 1). */
    private static int shade(int color, float factor) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        if (factor <= 1f) {
            return Color.rgb((int) (r * factor), (int) (g * factor), (int) (b * factor));
        }
        float t = factor - 1f;
        // Above 1 each channel moves the fraction t of its distance to 255: Color.RED at 1.25
        // gives green and blue 0 + 255 × 0.25 = 63 after truncation, while red stays 255.
        return Color.rgb((int) (r + (255 - r) * t), (int) (g + (255 - g) * t), (int) (b + (255 - b) * t));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float size = swatchSize();
        // Column counts whole swatch widths from the left padding; the shade row can only be hit
        // once tracking has doubled the height and the finger is below the first row.
        int column = (int) ((event.getX() - getPaddingLeft()) / size);
        boolean shadeRow = tracking && event.getY() - getPaddingTop() >= size;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Sliding into the lower row picks a shade of the unchanged base; sliding back
                // into the top row changes the base and so the shades offered.
                if (shadeRow) {
                    if (column >= 0 && column < SHADES.length) {
                        pick(shade(baseColor, SHADES[column]));
                    }
                } else if (column >= 0 && column < COLORS.length) {
                    baseColor = COLORS[column];
                    pick(baseColor);
                }
                // Returning true keeps the move and up events coming to this view; the row opens
                // on the first down, even off the swatches.
                setTracking(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setTracking(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void pick(int color) {
        // The listener hears only real changes, but the view redraws on every pick so the frames
        // follow the base colour.
        if (color != selectedColor) {
            selectedColor = color;
            if (listener != null) {
                listener.onColorChanged(color);
            }
        }
        invalidate();
    }

    private void setTracking(boolean tracking) {
        if (this.tracking == tracking) {
            return;
        }
        this.tracking = tracking;
        // The height depends on tracking, so a new measure is needed, not just a redraw.
        requestLayout();
        invalidate();
        if (listener != null) {
            listener.onVisibilityChanged(tracking);
        }
    }
}
