/*
 * Settings panel for an eraser: it inflates its layout into itself, hooks up a size seek bar and a
 * clear-all button, and keeps two paints whose stroke width follows the seek bar. The eraser paint
 * uses PorterDuff CLEAR, so strokes drawn with it remove pixels, while the plain stroke paint only
 * feeds the size preview line. Each progress change resizes both paints, redraws the preview and
 * hands the eraser paint to the listener if one is set. The button calls the listener's onClear.
 */
package app.messenger;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.garteno.android.painting.LayoutIds;
import com.garteno.android.painting.PainterIds;
import com.garteno.android.painting.imageview.penstyle.PreviewLineView;

public class EraserSettingsView extends LinearLayout implements SeekBar.OnSeekBarChangeListener, View.OnClickListener
{
	/**
	 * Optional; every callback checks it for null, so events that happen before setListener is
	 * called are dropped.
	 */
	private EraserListener listener;
	private SeekBar sizeSeekBar;
	private View clearButton;
	
	//Size 미리보기 
	private PreviewLineView previewLine;
	private Paint strokePaint;
	private Paint eraserPaint;
	
	public EraserSettingsView(Context context)
	{
		super(context);
		initViews();
	}
	
	private void initViews()
	{ 
			((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(LayoutIds.erase_style_content_view, this, true);
			
			sizeSeekBar = (SeekBar)findViewById(PainterIds.seekBarSize);
			previewLine = (PreviewLineView)findViewById(PainterIds.previewLine);
			clearButton = (Button)findViewById(PainterIds.btClearAll);
			
			clearButton.setOnClickListener(this);
			sizeSeekBar.setOnSeekBarChangeListener(this);
			
			initEraserPaint();
			initStrokePaint();
			
			previewLine.drawPreview(strokePaint, 3);
			
			// The initial width is the raw progress plus one, so progress 0 gives width 1; later
			// changes go through dpToPx instead.
			eraserPaint.setStrokeWidth(sizeSeekBar.getProgress() + 1);
			strokePaint.setStrokeWidth(sizeSeekBar.getProgress() + 1);
	}
	
	private void initEraserPaint() 
	{
		eraserPaint = new Paint();
		eraserPaint.setAntiAlias(true);
		eraserPaint.setDither(true);
		eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		eraserPaint.setStyle(Paint.Style.STROKE);
		eraserPaint.setStrokeJoin(Paint.Join.ROUND);
		eraserPaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	private void initStrokePaint() 
	{
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setDither(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
	}
	
	/**
	 * Returns the same Paint instance that later seek bar changes mutate, so a holder sees width
	 * updates without asking again.
	 */
	public Paint getDefaultPaint()
	{
		return eraserPaint;
	}
	
	@Override
	public void onClick(View view) {

		if(view==clearButton){
			if(listener!=null){
				listener.onClear();
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// Converts the progress from dp to pixels for the current display; the +1 below keeps the
		// width one pixel above the converted value.
		int dpValue = UiUtils.dpToPx(getContext(), progress);
		eraserPaint.setStrokeWidth(dpValue + 1);
		strokePaint.setStrokeWidth(dpValue + 1);
		
		previewLine.drawPreview(strokePaint, 3);
		if(listener!=null){
			listener.onEraserChanged(eraserPaint);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}
	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	public void setListener(EraserListener listener){
		this.listener=listener;
		
	};
	

	public static interface EraserListener{
		public void onEraserChanged(Paint paint);
		public void onClear();

	}

}
