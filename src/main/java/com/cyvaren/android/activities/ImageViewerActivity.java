/*
 * Displays the image file whose path is passed as the "image" extra, decoding it at full size with
 * BitmapFactory into the layout's image view.
 */
package com.cyvaren.android.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.cyvaren.android.R;
import com.cyvaren.android.extendtions.CyvarenActivity;

public class ImageViewerActivity extends CyvarenActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_viewer);
		
		String imagePath = getIntent().getExtras().getString("image");
		
		Bitmap myBitmap = BitmapFactory.decodeFile(imagePath);
		ImageView	imageViewer = (ImageView)findViewById(R.id.image_view);
		imageViewer.setImageBitmap(myBitmap);
	}
}
