// Stand-in for photoview.PhotoViewAttacher, written from this app's callers: it hands on to the
// served PhotoView library (uk.co.senab.photoview 1.2.4), whose attacher has every member the
// cropping screen calls (setScaleType, setRotationBy, getVisibleRectangleBitmap, cleanup).
package photoview;

import android.widget.ImageView;

public class PhotoViewAttacher extends uk.co.senab.photoview.PhotoViewAttacher {
	public PhotoViewAttacher(ImageView imageView) {
		super(imageView);
	}
}
