/*
 * Shows the image from the intent's data uri in a zoom-and-pan view and returns the user's choice
 * as the activity result. cropImage saves the visible region, scaled to 200 by 200, as a PNG in
 * the cache directory and returns its uri, while retake returns an intent whose action is
 * "Retake". The attacher exists only after the bitmap has loaded, and both rotate and cropImage
 * depend on it.
 */
package com.cyvaren.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.cyvaren.android.R;
import com.cyvaren.android.extendtions.CyvarenActivity;
import com.cyvaren.android.utils.GraphicsUtils;
import com.cyvaren.android.utils.L;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageCroppingActivity extends CyvarenActivity
{
	 private PhotoViewAttacher mAttacher;
     private ImageView mPhotoView;
     Context mContext;
     
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_cropping);
        
        
        L.e("ImageCroppingActivity started");
        
        mContext = this;

        final Uri backgroundPhotoUri = getIntent().getData();
        
        mPhotoView = (ImageView) findViewById(R.id.activity_image_cropping_view);
        
        
        // GraphicsUtils delivers the bitmap through a callback; a null bitmap leaves the view
        // empty and the attacher unset.
        GraphicsUtils.getBitmapFromURI(this, backgroundPhotoUri, true, true, new GraphicsUtils.IGetBitmapWithOrientation() {		
			@Override
			public void onBitmapReady(Bitmap bitmap, int result) {
				
				
				if (bitmap != null)
				{
		        	mPhotoView.setImageBitmap(bitmap);
		        	
		        	mAttacher = new PhotoViewAttacher(mPhotoView);
		        	
		        	// CENTER_CROP fills the view, so the visible rectangle that cropImage takes is
		        	// the area the user framed.
		        	mAttacher.setScaleType(ImageView.ScaleType.CENTER_CROP);
		        	
		            L.d("bitmap result crop" + " width = " + bitmap.getWidth() + " height = " + bitmap.getHeight());
				}
			}
		});
        
        
    }
    
    /**
     * Both outcomes use RESULT_OK; the caller tells them apart by the action or the data uri.
     */
    public void retake(View v) {
    	Intent returnProfilePic = new Intent();
    	returnProfilePic.setAction("Retake");
    	setResult(RESULT_OK, returnProfilePic);
    	finish();
    }
    
    public void rotate(View v) {
    	// the attacher exists only once the bitmap has been loaded
    	if (mAttacher != null)
    	{
    		mAttacher.setRotationBy(90.0F);
    	}
    }
    
    public void cropImage(View v) {
    	try
		{
			// Takes whatever is visible, with zoom and rotation applied, and scales it to 200 by
			// 200. If any step throws, for example when no attacher exists yet, the catch shows a
			// toast and the activity stays open.
			Bitmap bmp = GraphicsUtils.scaleBitmap(mAttacher.getVisibleRectangleBitmap(), 200, 200);
			
			// A unique name in the app's own cache directory. The file is not deleted here,
			// because the caller reads it through the returned uri.
			File tmpFile = File.createTempFile("photoview", ".png", getCacheDir());
			
			FileOutputStream out = new FileOutputStream(tmpFile);
			bmp.compress(Bitmap.CompressFormat.PNG, 90, out);
			out.close();
			
			Intent returnProfilePic = new Intent();
				
			returnProfilePic.setData(Uri.fromFile(tmpFile));
	    	setResult(RESULT_OK, returnProfilePic);
	    	finish();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			Toast.makeText(this, "Error occured while extracting bitmap", Toast.LENGTH_SHORT).show();
		}
    }
    
    @Override
	public void onDestroy() {
		super.onDestroy();
		if (mAttacher != null)
		{
			// Releases the attacher if one was created.
			mAttacher.cleanup();
		}
	}
}
