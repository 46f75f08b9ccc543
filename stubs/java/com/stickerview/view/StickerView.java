// Stand-in for the StickerView widget (com.stickerview.view.StickerView), written from this app's
// callers (the masking screen's emoji masks). It is meant to fill its parent and draws one image
// (an emoji) that the user drags with one finger and scales and turns with two. In edit mode a
// frame and a delete handle (top-left corner) are drawn; a tap on the handle reports onDeleteClick.
// A touch on an emoji not in edit reports onEdit, and every touch on the emoji reports onTop and
// raises the view above its siblings. A touch that misses the emoji is left to the views below.
// With touch disabled nothing moves any more: if a listener is set, every touch gesture is taken
// and reported to it: one call at the first touch when it lands on the emoji (true), or every event
// of the gesture when it does not (false), so the caller can pass them on.
package com.stickerview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.cyvaren.android.Interfaces;

public class StickerView extends View {

	public interface OperationListener {
		void onDeleteClick();
		void onEdit(StickerView stickerView);
		void onTop(StickerView stickerView);
	}

	private final Matrix matrix = new Matrix();
	private final Matrix startMatrix = new Matrix();
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint crossPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float handleRadius;
	private Drawable drawable;
	private int imgW, imgH;
	private boolean placed, inEdit, touchEnabled = true;
	private OperationListener operationListener;
	private Interfaces.IonEmojiClicked listener;
	// gesture state: 0 none, 1 drag, 2 scale and turn; for disabled touch, whether it began on the emoji
	private int mode;
	private boolean gestureOnEmoji;
	private float lastX, lastY, startDist, startAngle, startMidX, startMidY;

	public StickerView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		handleRadius = 12 * density;
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setStrokeWidth(density);
		framePaint.setColor(Color.WHITE);
		handlePaint.setColor(Color.RED);
		crossPaint.setColor(Color.WHITE);
		crossPaint.setStrokeWidth(2 * density);
	}

	public void setImageDrawable(Drawable d) {
		// a copy, so that setting bounds here leaves the drawable's other users alone
		drawable = d != null && d.getConstantState() != null ? d.getConstantState().newDrawable(getResources()).mutate() : d;
		placed = false;
		invalidate();
	}

	public void setOperationListener(OperationListener listener) {
		operationListener = listener;
	}

	public void setInEdit(boolean inEdit) {
		this.inEdit = inEdit;
		invalidate();
	}

	public void setEnableTouch(boolean enable) {
		touchEnabled = enable;
	}

	public void setListener(Interfaces.IonEmojiClicked listener) {
		this.listener = listener;
	}

	/** puts the image, at its own size (a quarter of the view if it has none), in the middle */
	private void place() {
		if (placed || drawable == null || getWidth() == 0) {
			return;
		}
		int fallback = Math.min(getWidth(), getHeight()) / 4;
		imgW = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : fallback;
		imgH = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : fallback;
		matrix.setTranslate((getWidth() - imgW) / 2f, (getHeight() - imgH) / 2f);
		placed = true;
	}

	private boolean onEmoji(float x, float y) {
		Matrix inverse = new Matrix();
		if (!placed || !matrix.invert(inverse)) {
			return false;
		}
		float[] p = {x, y};
		inverse.mapPoints(p);
		return p[0] >= 0 && p[0] <= imgW && p[1] >= 0 && p[1] <= imgH;
	}

	private float[] corners() {
		float[] c = {0, 0, imgW, 0, imgW, imgH, 0, imgH};
		matrix.mapPoints(c);
		return c;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		place();
		if (!placed) {
			return;
		}
		canvas.save();
		canvas.concat(matrix);
		drawable.setBounds(0, 0, imgW, imgH);
		drawable.draw(canvas);
		canvas.restore();
		if (inEdit) {
			float[] c = corners();
			for (int i = 0; i < 8; i += 2) {
				canvas.drawLine(c[i], c[i + 1], c[(i + 2) % 8], c[(i + 3) % 8], framePaint);
			}
			float d = handleRadius / 2;
			canvas.drawCircle(c[0], c[1], handleRadius, handlePaint);
			canvas.drawLine(c[0] - d, c[1] - d, c[0] + d, c[1] + d, crossPaint);
			canvas.drawLine(c[0] - d, c[1] + d, c[0] + d, c[1] - d, crossPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		place();
		int action = event.getActionMasked();
		if (!touchEnabled) {
			if (listener == null) {
				return false;
			}
			if (action == MotionEvent.ACTION_DOWN) {
				gestureOnEmoji = onEmoji(event.getX(), event.getY());
				listener.onEmojiClicked((Integer) getTag(), gestureOnEmoji, event);
			} else if (!gestureOnEmoji) {
				listener.onEmojiClicked((Integer) getTag(), false, event);
			}
			return true;
		}
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				if (inEdit && placed) {
					float[] c = corners();
					if (Math.hypot(event.getX() - c[0], event.getY() - c[1]) <= handleRadius * 1.5f) {
						if (operationListener != null) {
							operationListener.onDeleteClick();
						}
						return true;
					}
				}
				if (!onEmoji(event.getX(), event.getY())) {
					return false;
				}
				if (operationListener != null) {
					if (!inEdit) {
						operationListener.onEdit(this);
					}
					operationListener.onTop(this);
				}
				bringToFront();
				mode = 1;
				lastX = event.getX();
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (mode == 1 && event.getPointerCount() == 2) {
					startDist = distance(event);
					startAngle = angle(event);
					startMidX = (event.getX(0) + event.getX(1)) / 2;
					startMidY = (event.getY(0) + event.getY(1)) / 2;
					startMatrix.set(matrix);
					mode = startDist > 10 ? 2 : 1;
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				if (mode == 1) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					lastX = event.getX();
					lastY = event.getY();
					invalidate();
				} else if (mode == 2 && event.getPointerCount() >= 2) {
					float scale = distance(event) / startDist;
					float midX = (event.getX(0) + event.getX(1)) / 2;
					float midY = (event.getY(0) + event.getY(1)) / 2;
					matrix.set(startMatrix);
					matrix.postScale(scale, scale, startMidX, startMidY);
					matrix.postRotate(angle(event) - startAngle, startMidX, startMidY);
					matrix.postTranslate(midX - startMidX, midY - startMidY);
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// a lifted finger ends the gesture, so the remaining one does not make the image jump
				mode = 0;
				return true;
		}
		return true;
	}

	private static float distance(MotionEvent e) {
		return (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}

	private static float angle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}
}
