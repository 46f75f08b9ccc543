/*
 * Shows a mask image loaded from a file and lets a vertical drag cut it down to its top rows. The
 * constructor decodes the file, and onSizeChanged scales it once to the view size and keeps that
 * as the full image. Each move event replaces the displayed bitmap with a crop of the full one,
 * which onDraw paints at the origin.
 */
package com.cyvaren.android.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;

public class MaskRevealView extends View
{
	private static final int CROP_SIZE = 10;
	private Bitmap mBitmap;
	private Paint         mPaint;
	private Canvas mCanvas;
	private int mCropAmount;
	private Bitmap mFullBitmap;
	/**
	 * Only initialized to true here; when false, touches are consumed without cropping.
	 */
	private boolean mMaskIsVisible = true;
	
	public MaskRevealView(Context context, String maskFilePath)
	{
		super(context);
		
		// load the bitmap
		File imgFile = new  File(maskFilePath);

		// A missing file leaves mBitmap null, so onDraw draws nothing and onSizeChanged creates no
		// full image.
		if(imgFile.exists()){

		    mBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		    
		} else {
			Log.e("Cyvaren", "error loading mask");
		}

		
		// set paint attributes
		mPaint = new Paint();
		
		invalidate();
	}
	
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (mBitmap != null)
        {
            canvas.drawBitmap(mBitmap, 0, 0, null);
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Log.i("onSizeChanged", "onSizeChanged");
        // Scales only on the first size change that has a loaded bitmap; later resizes keep that
        // first scaled size.
        if (mFullBitmap == null && mBitmap != null)
        {
        	mFullBitmap = Bitmap.createScaledBitmap(mBitmap, w, h, true);
        	mBitmap = mFullBitmap;
        	mCanvas = new Canvas();
        }
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	if (!mMaskIsVisible)
    	{
    		return true;
    	}
    	
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_MOVE:
				int y = Math.round(event.getY());
				// y must lie strictly inside the image because createBitmap needs a positive
				// height no larger than the source; in an 800-tall image, a drag to y 300 shows
				// the top 300 rows.
				if (mFullBitmap != null && y > 0 && y < mFullBitmap.getHeight())
				{
					mBitmap = Bitmap.createBitmap(mFullBitmap, 0, 0, mFullBitmap.getWidth(), y);
					Log.i("test", "new height=" + y);
					invalidate();
				}
				break;
				
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				y = Math.round(event.getY());
				if (y < CROP_SIZE)
				{
				}
				break;
		}
	
    	return true;
    }

	/**
	 * Null until the first onSizeChanged after a successful load.
	 */
	public Bitmap getFullBitmap()
	{
		return mFullBitmap;
	}
}
