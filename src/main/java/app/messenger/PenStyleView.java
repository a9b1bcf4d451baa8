/*
 * Builds a pen-style panel in which a color picker and a size seek bar both edit one shared Paint.
 * Each change redraws the preview line and, when a listener is set, hands that same Paint object
 * to it. initView wires the children, prepares the round-stroked paint and draws a first preview
 * in black at the seek bar's starting width. Visibility changes reported by the picker are passed
 * to the listener as tracking changes.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.garteno.android.painting.LayoutIds;
import com.garteno.android.painting.PainterIds;
import com.garteno.android.painting.imageview.penstyle.ColorPickerView;
import com.garteno.android.painting.imageview.penstyle.PreviewLineView;
import com.garteno.android.painting.views.MyScrollView;

public class PenStyleView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, ColorPickerView.ColorListener{

    private ColorPickerView colorPicker;
    private SeekBar seekBar;
    private PreviewLineView previewLine;
    private Paint paint;

    private PenStyleListener listener;

    public PenStyleView(Context context){
        super(context);
        initView();
    }

    private void initPaint(){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * initPaint has to run before the color and width are set on paint, and previewLine has to be
     * found before drawPreview, or those calls would hit a null field.
     */
    private void initView(){
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(LayoutIds.text_style_content_view, this, true);
        colorPicker = (ColorPickerView) findViewById(PainterIds.colorPickerView);
        colorPicker.setListener(this);

        MyScrollView colorScrollView = (MyScrollView)findViewById(PainterIds.mScroller);
        colorScrollView.setColorPickerView(colorPicker);
        seekBar = (SeekBar) findViewById(PainterIds.seekBarSize);
        seekBar.setOnSeekBarChangeListener(this);

        initPaint();

        colorPicker.setInitColor(Color.BLACK);
        paint.setColor(Color.BLACK);

        // The seek bar value is treated as dp and converted to pixels, then raised by one, so the
        // stroke is always one pixel wider than the converted value.
        int progress = UiUtils.dpToPx(getContext(), seekBar.getProgress());
        paint.setStrokeWidth(progress+1);

        previewLine = (PreviewLineView) findViewById(PainterIds.previewLine);
        previewLine.setMode(1);
        previewLine.drawPreview(paint,0);
    }

    public ColorPickerView getColorPicker() {
        return colorPicker;
    }

    public Paint getDefaultPaint() {
        return paint;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // This uses the same conversion as initView, so dragged and initial values map to widths
        // the same way. Listeners get the shared Paint, so later changes also show through the
        // object they were given.
        progress = UiUtils.dpToPx(getContext(), progress);
        paint.setStrokeWidth(progress+1);
        previewLine.drawPreview(paint, 0);
        if(listener != null){
            listener.onPaintChanged(paint);
        }


    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    public void setListener(PenStyleListener listener){
        this.listener = listener;
    }

    public interface PenStyleListener{
        void onPaintChanged(Paint paint);

        void onTrackingChanged(boolean isVisible);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if(listener != null){
            listener.onTrackingChanged(visible);
        }
    }

    @Override
    public void onColorChanged(int pickerColor) {
        // The color is rebuilt from its red, green and blue parts only, and Color.rgb sets alpha
        // to 255, so the stroke is always opaque; for example, 0x80FF0000 becomes 0xFFFF0000.
        int r = Color.red(pickerColor);
        int b = Color.blue(pickerColor);
        int g = Color.green(pickerColor);

        int mColor = Color.rgb(r, g, b);
        paint.setColor(mColor);
        previewLine.drawPreview(paint, 0);
        if(listener != null){
            listener.onPaintChanged(paint);
        }
    }
}
