// Stand-in for the CircularSeekBar view (com.devadvance.circularseekbar), written from this app's
// callers (the unmasking screen's peekview countdown): a view, placed in XML, that draws a circle
// and over it an arc for progress/max, clockwise from the top. It only shows progress; the app
// never lets the user drag it.
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularSeekBar extends View {
	private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int max = 100;
	private int progress;

	public CircularSeekBar(Context context) {
		this(context, null);
	}

	public CircularSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircularSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		float stroke = 4 * getResources().getDisplayMetrics().density;
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeWidth(stroke);
		trackPaint.setColor(Color.argb(0x66, 0xff, 0xff, 0xff));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeWidth(stroke);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setColor(Color.WHITE);
	}

	public void setMax(int max) {
		this.max = max;
		invalidate();
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float half = trackPaint.getStrokeWidth() / 2;
		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - size) / 2;
		float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2;
		oval.set(left + half, top + half, left + size - half, top + size - half);
		canvas.drawOval(oval, trackPaint);
		if (max > 0 && progress > 0) {
			canvas.drawArc(oval, -90, 360f * Math.min(progress, max) / max, false, progressPaint);
		}
	}
}
