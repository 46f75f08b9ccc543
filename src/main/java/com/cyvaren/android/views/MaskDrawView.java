/*
 * Lets the user paint a mask with finger strokes over a bitmap, then, once editing is closed,
 * turns taps into hit tests on that mask. Touch points are gathered into lists of PathPoint, one
 * per stroke. onDraw rebuilds every stroke as a smoothed Path with the shared mPaint, then draws
 * the backing bitmap on top. The backing bitmap comes from setBitmap or is created and grown in
 * onSizeChanged, and clear wipes both it and the strokes. mMaskIsOpenForChanges decides whether
 * touches draw or test; a tap on a pixel with nonzero alpha calls the MaskInterface listener.
 */
package com.cyvaren.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cyvaren.android.utils.L;

import java.util.ArrayList;
import java.util.List;

/* A view to display and draw a mask */
public class MaskDrawView extends ImageView
{
	/**
	 * Used both as the stroke width and as the CornerPathEffect radius, so corners round off over
	 * the same 70 pixels as the brush is wide.
	 */
	private static final float BRUSH_STROKE_WIDTH = 70f;
	public static final int MASK_LIKES = 1;
	public static final int MASK_TIME = 2;
	/**
	 * Either MASK_LIKES or MASK_TIME; init and setBitmap set it to MASK_TIME, and setMaskKind
	 * changes it while also resetting mTriggerValue.
	 */
	public int maskKind;

	/**
	 * True means touches add stroke points; false means a down event is treated as a tap tested
	 * against the mask's alpha. clear sets it back to true.
	 */
	public boolean mMaskIsOpenForChanges = true;
	/**
	 * Mutable ARGB_8888 backing image that mCanvas draws into; onSizeChanged replaces it with a
	 * larger one when the view outgrows it.
	 */
	private Bitmap   mBitmap;
	private Canvas         mCanvas;
	private MaskInterface mMaskListener = null;
	private final Paint         mPaint;

	public int mDefaultColor;
	public int mTriggerValue;
	public int mPeekviewValue;
	private int mMaskId;

	public String mDefaultColorHex;

	/**
	 * Stroke currently receiving touch points; once it is added to mMaskPaths (by init, clear or
	 * an up event), its points appear in onDraw as they arrive.
	 */
	private List<PathPoint> mCurrentMaskPath;
	/**
	 * Each inner list is one stroke in touch order; onDraw redraws all of them on every pass.
	 */
	public List<List<PathPoint>> mMaskPaths;

	public class PathPoint
	{
		float dx, dy;
		public float x, y;

		public String toString()
		{
			return String.valueOf(x) + ", " + String.valueOf(y);
		}
	}

	public interface MaskInterface
	{
		public void onMaskClicked(MaskDrawView view);
	}

	/**
	 * Makes the view clickable first so it receives touch events, then stores the listener;
	 * passing null still leaves the view clickable.
	 */
	public void setMaskListener(MaskInterface l)
	{
		if (!isClickable())
		{
			setClickable(true);
		}
		mMaskListener = l;
	}

	/* empty constructor */
	public MaskDrawView(Context context)
	{
		super(context);
		mPaint = new Paint();
		mCurrentMaskPath = new ArrayList<MaskDrawView.PathPoint>();
		mMaskPaths = new ArrayList<List<PathPoint>>();

		mDefaultColor = 0xFFFFFFFF; //color white
		mDefaultColorHex = "#FFFFFF";
		mTriggerValue = 5; //default value;
		mPeekviewValue = 0;
		mMaskId = -1;
		init();
	}

	/**
	 * Skips init and configures the paint through setBitmap instead; setBitmap recycles the passed
	 * bitmap, so the caller must not use it afterwards.
	 */
	public MaskDrawView(Context context, Bitmap bitmap)
	{
		super(context);
		mPaint = new Paint();
		mCurrentMaskPath = new ArrayList<MaskDrawView.PathPoint>();
		mMaskPaths = new ArrayList<List<PathPoint>>();

		mDefaultColor = 0xFFFFFFFF; //color white
		mDefaultColorHex = "#FFFFFF";
		mTriggerValue = 5; //default value;
		mPeekviewValue = 0;
		mMaskId = -1;
		setBitmap(bitmap);
	}

	public MaskDrawView(Context context, MaskInterface mMaskListener)
	{
		super(context);
		mPaint = new Paint();
		mCurrentMaskPath = new ArrayList<MaskDrawView.PathPoint>();
		mMaskPaths = new ArrayList<List<PathPoint>>();

		mDefaultColor = 0xFFFFFFFF; //color white
		mDefaultColorHex = "#FFFFFF";
		mTriggerValue = 5; //default value;
		mPeekviewValue = 0;
		mMaskId = -1;
		init();
		setMaskListener(mMaskListener);
	}

	public MaskDrawView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mPaint = new Paint();
		mCurrentMaskPath = new ArrayList<MaskDrawView.PathPoint>();
		mMaskPaths = new ArrayList<List<PathPoint>>();

		mDefaultColor = 0xFFFFFFFF; //color white
		mDefaultColorHex = "#FFFFFF";
		mTriggerValue = 5; //default value;
		mPeekviewValue = 0;
		mMaskId = -1;
		init();
	}

	public void setMaskId(int id)
	{
		mMaskId = id;
	}

	public int getMaskID()
	{
		return mMaskId;
	}

	/**
	 * Rebuilds the drawing cache so the result reflects the latest draw; when the cache comes back
	 * null, the backing bitmap is returned instead.
	 */
	public Bitmap getBitmap()
	{
		Bitmap retVal = null;
		destroyDrawingCache();
		buildDrawingCache();
		retVal = getDrawingCache();
		if(retVal == null)
			retVal = mBitmap;
		return retVal;
	}

	public void setBitmap(Bitmap bitmap)
	{
		setDrawingCacheEnabled(true);
		setFocusable(true);
		maskKind = MASK_TIME;


		// set mask related stuff
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle( Paint.Style.STROKE );
		mPaint.setStrokeJoin( Paint.Join.ROUND );
		mPaint.setStrokeCap( Paint.Cap.ROUND );
		mPaint.setPathEffect( new CornerPathEffect( BRUSH_STROKE_WIDTH ) );

		// Copying with isMutable true gives a bitmap the Canvas can draw into; the source is then
		// drawn onto it with the view matrix and recycled.
		mBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawBitmap(bitmap, getMatrix(), mPaint);
		bitmap.recycle();
	}

	/**
	 * Does nothing until a canvas exists (from setBitmap or onSizeChanged). Leaves one fresh empty
	 * stroke in mMaskPaths so the next touch points are drawn.
	 */
	public void clear()
	{
		if (mCanvas != null)
		{
			mMaskIsOpenForChanges = true;
			mPaint.setColor(Color.TRANSPARENT);
			mCanvas.drawPaint(mPaint);
			mMaskPaths.clear();
			mCurrentMaskPath = new ArrayList<MaskDrawView.PathPoint>();
			mMaskPaths.add(mCurrentMaskPath);
			invalidate();
			// CLEAR mode zeroes every pixel including alpha, so afterwards isPointColored reports
			// nothing in the bitmap as colored.
			mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		}
	}

	private void init()
	{
		setDrawingCacheEnabled(true);
		setFocusable(true);
		maskKind = MASK_TIME;


		// set mask related stuff
		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setStyle( Paint.Style.STROKE );
		mPaint.setStrokeJoin( Paint.Join.ROUND );
		mPaint.setStrokeCap( Paint.Cap.ROUND );
		mPaint.setPathEffect( new CornerPathEffect( BRUSH_STROKE_WIDTH ) );
		// Registers the empty current stroke so points added by touch events are drawn before the
		// first up event.
		mMaskPaths.add(mCurrentMaskPath);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Grows the backing bitmap to cover the view but never shrinks it: a 100x200 bitmap in a
		// view resized to 150x150 becomes 150x200, with the old pixels copied to the top-left
		// corner.
		int curW = mBitmap != null ? mBitmap.getWidth()    : 0;
		int curH = mBitmap != null ? mBitmap.getHeight() : 0;
		if (curW >= w && curH >= h)
		{
			return;
		}

		if (curW < w) curW = w;
		if (curH < h) curH = h;

		Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
		Canvas newCanvas = new Canvas();
		newCanvas.setBitmap(newBitmap);
		if (mBitmap != null)
		{
			newCanvas.drawBitmap(mBitmap, 0, 0, null);
		}
		mBitmap = newBitmap;
		mCanvas = newCanvas;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		for(List<PathPoint> path: mMaskPaths)
		{
			Path newPath = new Path();
			boolean first = true;
			// Steps two points at a time: the first point starts the path, each later even index
			// with a successor becomes a quadratic curve through that point to the next, and a
			// lone final point gets a straight line. For 5 points, 0 is moveTo, 2 and 3 form a
			// quadTo, and 4 is lineTo.
			for(int i=0; i<path.size(); i+=2)
			{
				PathPoint p = path.get(i);
				if(first)
				{
					first = false;
					newPath.moveTo(p.x, p.y);
				}
				else if(i < path.size() - 1)
				{
					PathPoint next = path.get(i + 1);
					newPath.quadTo(p.x, p.y, next.x, next.y);
				}
				else
				{
					newPath.lineTo(p.x, p.y);
				}
			}
			canvas.drawPath(newPath, mPaint);
		}

		// Drawn after the strokes, so opaque pixels of the bitmap cover them.
		if (mBitmap != null)
		{
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		L.d("onTouchEvent");
		return onTouchOrHoverEvent(event, true);
	}

	@Override
	public boolean onHoverEvent(MotionEvent event)
	{
		return onTouchOrHoverEvent(event, false);
	}

	private boolean onTouchOrHoverEvent(MotionEvent event, boolean isTouch)
	{
		if (mMaskIsOpenForChanges)
		{
			// Hover events are declined while drawing, so they never add points.
			if (!isTouch)
			{
				return false;
			}

			PathPoint pathPoint = new PathPoint();
			pathPoint.x = event.getX();
			pathPoint.y = event.getY();

			// Every touch action, the up event included, adds a point to the current stroke.
			mCurrentMaskPath.add(pathPoint);

			switch(event.getActionMasked())
			{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
				case MotionEvent.ACTION_HOVER_MOVE:
					mPaint.setColor(mDefaultColor);
					mPaint.setStyle( Paint.Style.STROKE );
					mPaint.setStrokeWidth(BRUSH_STROKE_WIDTH);
					invalidate();
					break;
				// Up ends the stroke: a new empty list becomes the current stroke and is appended,
				// so the next down starts a separate path.
				case MotionEvent.ACTION_UP:
					mCurrentMaskPath = new ArrayList<MaskDrawView.PathPoint>();
					mMaskPaths.add(mCurrentMaskPath);
			}
		}
		else
		{
			// when clicked on the mask, notify the listener
			if(event.getActionMasked() == MotionEvent.ACTION_DOWN) 
			{
				// Only a down event is hit-tested; moves and ups fall through and return true.
				boolean colored = isPointColored(event.getX(), event.getY());
				if (!colored)
				{
					Log.i("Cyvaren", "view id=" + this.toString() + ".clicked outside");
					mPaint.setColor(mDefaultColor);
					mPaint.setStyle( Paint.Style.STROKE );
					mPaint.setStrokeWidth(BRUSH_STROKE_WIDTH);
					invalidate();
					// Returning false leaves the touch unconsumed, so views beneath can handle it.
					return false;
				}
				Log.i("Cyvaren", "view id=" + this.toString() + ".clicked inside");
				if (mMaskListener != null)
				{
					mMaskListener.onMaskClicked(this);
					L.d("mMaskListener is not null");
				} else {
					L.d("mMaskListener is null");
				}
			}
		}
		return true;
	}

	/**
	 * Reads the pixel from the freshly rebuilt drawing cache; coordinates are truncated toward
	 * zero, and any alpha above zero counts as inside the mask.
	 */
	private boolean isPointColored(float x, float y)
	{
		Bitmap bitmap = getBitmap();
		int pixel = bitmap.getPixel((int)x, (int)y);
		int alpha = Color.alpha(pixel);
		Log.i("tag",String.valueOf(alpha));
		return alpha > 0;
	}

	/**
	 * Stores both forms of the color; the int is the one that touch handling reapplies to the
	 * paint.
	 */
	public void changeColor(int colorCode, String hexCode)
	{
		mDefaultColor = colorCode;
		mDefaultColorHex = hexCode;
		mPaint.setColor(mDefaultColor);
		invalidate();
	}

	public int getColor()
	{
		return mDefaultColor;
	}

	/**
	 * Lasts only until the next down or move event while drawing, which resets the width to
	 * BRUSH_STROKE_WIDTH.
	 */
	public void changeStrokeWidth(float width)
	{
		mPaint.setStrokeWidth(width);
	}

	public int getMaskKind()
	{
		return maskKind;
	}

	public void setMaskKind(int kind)
	{
		// The trigger resets only on an actual change: switching to MASK_LIKES sets 1, any other
		// new kind sets 5, and setting the same kind keeps the current value.
		if(kind != maskKind)
		{
			// reset the trigger when the mask kind changed
			if(kind == MASK_LIKES)
				mTriggerValue = 1;
			else
				mTriggerValue = 5; // default value
		}
		maskKind = kind;
	}

	public void setPeekview(int value)
	{
		mPeekviewValue = value;
	}

	/**
	 * Places c at the left and s right after it; the width is the sum of both and the height is
	 * c's, so any taller part of s is cut off. Example: 100x50 and 80x60 give 180x50.
	 */
	public Bitmap combineImages(Bitmap c, Bitmap s)
	{
		Bitmap cs;

		int width = c.getWidth() + s.getWidth();
		int height = c.getHeight();

		cs = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Canvas comboImage = new Canvas(cs);

		comboImage.drawBitmap(c, 0f, 0f, null);
		comboImage.drawBitmap(s, c.getWidth(), 0f, null);

		return cs;
	}

	/**
	 * Appends the list as one more stroke without clearing the existing ones; later changes to the
	 * passed list show up in onDraw.
	 */
	public void setMaskPaths(List<PathPoint> maskPath) {
		mMaskPaths.add(maskPath);
	}
}
