/*
 * Draws a thin horizontal progress bar whose filled part grows outward from the centre of the view
 * toward both edges. onMeasure records the width, and setMax and setProgress supply the ratio. On
 * every redraw, onDraw first paints a full-width rounded track and then a centred rounded bar of
 * the same 4dp height on top of it.
 */
package com.welberen.m.authenticator.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.welberen.m.authenticator.R;

public class BothLineProgress extends View {

	private int width;
	private int height;
	/**
	 * Gap in pixels between each view edge and the filled bar, recomputed on every draw.
	 */
	private float inset = 1;
	private int max;
	private int progress;

	private Paint progressPaint;
	private Paint trackPaint;
	private RectF progressRect;
	private RectF trackRect;
	private Context context;

	public BothLineProgress(Context context){
		super(context);
		this.context = context;
		initDrawing();
	}

	public BothLineProgress(Context context, AttributeSet attrs){
		super(context, attrs);
		this.context = context;
		initDrawing();
	}

	public BothLineProgress(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		this.context = context;
		initDrawing();
	}

	/**
	 * Creates both paints once, taking their colours from app resources, and allocates the two
	 * rectangles that onDraw reuses on every frame.
	 */
	private void initDrawing() {
		progressPaint = new Paint();
		trackPaint = new Paint();
		progressPaint.setColor(getResources().getColor(R.color.main_color));
		trackPaint.setColor(getResources().getColor(R.color.progress_content));
		progressPaint.setAntiAlias(true);
		trackPaint.setAntiAlias(true);
		progressRect = new RectF();
		trackRect = new RectF();
		trackRect.left = 0;
		trackRect.right = width ;
		trackRect.top = 0 ;
		trackRect.bottom = dpToPx(4) ;
	}

	// 将dp转换为px
	public int dpToPx(float dp) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. 3dp at density 1.5 gives
		// 4.5 + 0.5 = 5px.
		return (int) (dp * scale + 0.5f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// 进度条从中间向两边延伸
		float progressWidth = (float)progress/max * width;
		inset = (width - progressWidth) / 2;

		trackRect.left = 0;
		trackRect.right = width ;
		trackRect.top = 0 ;
		trackRect.bottom = dpToPx(4) ;
		// The corner radii of 4 are raw pixels, unlike the dp-converted bar height.
		canvas.drawRoundRect(trackRect,4,4,trackPaint);
		progressRect.left = 0 + inset;
		progressRect.right = width - inset;
		progressRect.top = 0 ;
		progressRect.bottom = dpToPx(4) ;
		canvas.drawRoundRect(progressRect,4,4,progressPaint);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The measured width is the size used by onDraw. The bar height stays fixed at 4dp
		// whatever height is measured.
		width = MeasureSpec.getSize(widthMeasureSpec);
		height = MeasureSpec.getSize(heightMeasureSpec);
	}

	/**
	 * This does not invalidate, so set it before setProgress for the new maximum to show on the
	 * next draw.
	 */
	public void setMax(int max) {
		this.max = max;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}
}
