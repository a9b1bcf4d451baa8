/*
 * Builds a vertical panel in code and keeps one Paint in step with the chosen style, colour and
 * size. The radio group, colour picker and seek bar all call back into this class. Each change
 * ends in applyStyle, which rewrites the paint, updates the text sample and preview, and then
 * passes that same paint to the listener. Style changes and shade row opening also go through
 * notifyState, so the owner can resize the panel.
 */
package com.garteno.android.painting.imageview.penstyle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garteno.android.painting.DisplayUtil;
import com.garteno.android.painting.views.MyScrollView;
import com.miraria.bravotalk.R;

/**
 * Pen settings: the pen style (pen, marker or text), a colour row, a size bar and a preview.
 * Every change goes to the listener with the shared paint and the style; the listener also hears
 * when the panel's height needs change (shade row open, text sample row shown, compact screen).
 */
public class PenStylePanel extends LinearLayout implements ColorPickerView.ColorListener,
        SeekBar.OnSeekBarChangeListener, RadioGroup.OnCheckedChangeListener {
    public static final int STYLE_PEN = 0;
    public static final int STYLE_MARKER = 1;
    public static final int STYLE_TEXT = 2;
    private static final int MARKER_ALPHA = 0x60;

    public interface PenStyleListener {
        void onPenChanged(Paint paint, int currentStyle);

        void onStateChanged(boolean isOpen, boolean alphAbetTabIsVisible, boolean mini);
    }

    /**
     * Shared with the listener and the preview; callers see later changes because the object is
     * never replaced.
     */
    private final Paint paint = new Paint();
    private final ColorPickerView colorPicker;
    private final SeekBar sizeBar;
    private final PreviewLineView previewLine;
    private final TextView textSample;
    /**
     * Computed once here and sent with every state change; when true the preview stays hidden.
     */
    private final boolean mini;
    private PenStyleListener listener;
    private int currentStyle = STYLE_PEN;
    private int color = Color.BLACK;
    private boolean pickerOpen;

    public PenStylePanel(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int pad = DisplayUtil.dpToPx(context, 8);
        setPadding(pad, pad, pad, pad);
        // a short screen (landscape phone) gets the compact panel without the preview
        mini = context.getResources().getConfiguration().screenHeightDp < 400;

        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        RadioGroup styles = new RadioGroup(context);
        styles.setOrientation(HORIZONTAL);
        int[] labels = {R.string.pen_style_pen, R.string.pen_style_marker, R.string.pen_style_text};
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(context);
            button.setId(View.generateViewId());
            // The tag is the index, which matches STYLE_PEN, STYLE_MARKER and STYLE_TEXT because
            // the labels are in that order.
            button.setTag(i);
            button.setText(labels[i]);
            styles.addView(button);
            if (i == STYLE_PEN) {
                // Checked before the change listener is set, so construction raises no
                // onCheckedChanged.
                button.setChecked(true);
            }
        }
        styles.setOnCheckedChangeListener(this);
        addView(styles);

        MyScrollView scroller = new MyScrollView(context);
        colorPicker = new ColorPickerView(context);
        colorPicker.setInitColor(color);
        colorPicker.setListener(this);
        scroller.addView(colorPicker);
        // The scroller needs the picker so it can leave shade-row touches to it.
        scroller.setColorPickerView(colorPicker);
        addView(scroller);

        sizeBar = new SeekBar(context);
        sizeBar.setMax(30);
        // Set before the listener is attached, so no callback fires; applyStyle at the end reads
        // this value.
        sizeBar.setProgress(5);
        sizeBar.setOnSeekBarChangeListener(this);
        addView(sizeBar);

        textSample = new TextView(context);
        textSample.setText("Aa");
        textSample.setGravity(Gravity.CENTER);
        textSample.setVisibility(GONE);
        addView(textSample);

        previewLine = new PreviewLineView(context);
        previewLine.setMode(PreviewLineView.MODE_LINE);
        previewLine.setVisibility(mini ? GONE : VISIBLE);
        addView(previewLine, new LayoutParams(LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(context, 48)));

        // Runs last because it touches the seek bar, sample and preview; the listener is still
        // null here, so the owner hears only later changes.
        applyStyle();
    }

    public void setListener(PenStyleListener listener) {
        this.listener = listener;
    }

    public int getCurrentStyle() {
        return currentStyle;
    }

    /** The shared paint the panel keeps changing, not a copy. */
    public Paint getDefaultPaint() {
        return paint;
    }

    public ColorPickerView getColorPicker() {
        return colorPicker;
    }

    private void applyStyle() {
        // Progress 5 at density 2 gives 10 + 1 = 11 px; the +1 keeps progress 0 at 1 px.
        int width = DisplayUtil.dpToPx(getContext(), sizeBar.getProgress()) + 1;
        if (currentStyle == STYLE_MARKER) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.SQUARE);
            paint.setColor(color);
            // Alpha comes after setColor because setColor replaces the alpha too; the pen and text
            // branches set the opaque colour again and so drop it.
            paint.setAlpha(MARKER_ALPHA);
            // The marker is three times as wide: 33 px in the 11 px example.
            paint.setStrokeWidth(width * 3);
        } else if (currentStyle == STYLE_TEXT) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            paint.setStrokeWidth(width);
            // Text size grows with the bar from 12dp: progress 5 gives 17dp, which is 34 px at
            // density 2, copied in pixels to the sample so the two match.
            paint.setTextSize(DisplayUtil.dpToPx(getContext(), 12 + sizeBar.getProgress()));
            textSample.setTextColor(color);
            textSample.setTextSize(TypedValue.COMPLEX_UNIT_PX, paint.getTextSize());
        } else {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setColor(color);
            paint.setStrokeWidth(width);
        }
        textSample.setVisibility(currentStyle == STYLE_TEXT ? VISIBLE : GONE);
        // The preview copies the paint at this moment, so this call must follow every rewrite.
        previewLine.drawPreview(paint, currentStyle);
        if (listener != null) {
            listener.onPenChanged(paint, currentStyle);
        }
    }

    private void notifyState() {
        if (listener != null) {
            // The second flag is true only for the text style, the one style that shows the sample
            // row.
            listener.onStateChanged(pickerOpen, currentStyle == STYLE_TEXT, mini);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        View button = group.findViewById(checkedId);
        // A missing view or one without an Integer tag leaves the style unchanged.
        if (button != null && button.getTag() instanceof Integer) {
            currentStyle = (Integer) button.getTag();
            applyStyle();
            notifyState();
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        pickerOpen = visible;
        notifyState();
    }

    @Override
    public void onColorChanged(int pickerColor) {
        // the colour is kept opaque; the marker style adds its own transparency
        color = Color.rgb(Color.red(pickerColor), Color.green(pickerColor), Color.blue(pickerColor));
        applyStyle();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Called for both user and programmatic progress changes; starting and stopping a drag
        // need nothing.
        applyStyle();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
