/*
 * Draws a preview of a paint copied in drawPreview. In line mode it draws an S-shaped cubic curve
 * across the padded width; otherwise it draws one centred circle whose diameter is the stroke
 * width. onDraw reads only the copy, so the preview changes only when drawPreview is called again.
 */
package com.garteno.android.painting.imageview.penstyle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows what a stroke will look like: in mode 0 a single dot of the stroke's width (a size
 * preview), in mode 1 a wave drawn with the paint. Style 3 (eraser) draws the outline only.
 */
public class PreviewLineView extends View {
    public static final int MODE_DOT = 0;
    public static final int MODE_LINE = 1;
    public static final int STYLE_ERASER = 3;

    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private int mode = MODE_DOT;
    /**
     * Style passed by the caller; only STYLE_ERASER changes how the dot is drawn.
     */
    private int style;

    public PreviewLineView(Context context) {
        this(context, null);
    }

    public PreviewLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        previewPaint.setColor(Color.BLACK);
        previewPaint.setStrokeWidth(1);
    }

    public void setMode(int mode) {
        this.mode = mode;
        invalidate();
    }

    /** Copies the paint (later changes to it show only after the next call) and redraws. */
    public void drawPreview(Paint paint, int style) {
        previewPaint.set(paint);
        // a CLEAR transfer mode would erase the preview itself
        previewPaint.setXfermode(null);
        this.style = style;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2f;
        float cy = getPaddingTop() + h / 2f;
        // At least 1 px, so a zero-width paint still shows.
        float width = Math.max(previewPaint.getStrokeWidth(), 1f);
        if (mode == MODE_LINE) {
            // The ends are inset by the stroke width so thick caps stay inside the view.
            float left = getPaddingLeft() + width;
            float right = getPaddingLeft() + w - width;
            // A quarter of the height left after the stroke: h 96 and width 11 give 21.25, and a
            // stroke taller than the view gives 0 and a straight line.
            float amplitude = Math.max((h - width) / 4f, 0f);
            path.reset();
            path.moveTo(left, cy);
            path.cubicTo(left + (right - left) / 3f, cy - amplitude,
                    left + 2 * (right - left) / 3f, cy + amplitude, right, cy);
            // Forced to stroke so the text style's fill still draws a line.
            previewPaint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(path, previewPaint);
        } else {
            // The dot never exceeds the view: width 33 in a 600 × 96 view gives radius 16.5.
            float radius = Math.min(width / 2f, Math.min(w, h) / 2f);
            // A copy, so the style changes below do not reach previewPaint.
            Paint dot = new Paint(previewPaint);
            if (style == STYLE_ERASER) {
                dot.setStyle(Paint.Style.STROKE);
                dot.setStrokeWidth(1);
                // A transparent eraser paint would draw nothing, so its outline is shown grey.
                if (dot.getColor() == Color.TRANSPARENT) {
                    dot.setColor(Color.GRAY);
                }
            } else {
                dot.setStyle(Paint.Style.FILL);
            }
            canvas.drawCircle(cx, cy, radius, dot);
        }
    }
}
