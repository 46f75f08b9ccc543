/*
 * Builds a Parse "Message" object that holds a masked photo. The constructor shrinks the
 * background photo into a thumbnail and a 540-wide portrait image, and renders each mask view as a
 * PNG at that same size. It starts background uploads of all of these, sends their progress
 * increases to one listener, and stores the mask triggers, sender, receivers and an orientation
 * code. On the read side, the class returns file URLs or turns the stored files into bitmaps,
 * either synchronously from ParseFile data or asynchronously through Picasso targets and an
 * AsyncTask downloader that reports percent progress.
 */
package com.cyvaren.android.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.cyvaren.android.Interfaces;
import com.cyvaren.android.CyvarenApp;
import com.cyvaren.android.subclassesenums.MaskTriggerType;
import com.cyvaren.android.subclassesenums.MessageStatus;
import com.cyvaren.android.subclassesenums.MessageType;
import com.cyvaren.android.utils.GraphicsUtils;
import com.cyvaren.android.utils.L;
import com.cyvaren.android.views.MaskDrawView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@ParseClassName("Message")
public class CyvarenMessage extends ParseObject {

	/**
	 * Each upload's percent is divided by this, so the three upload groups (thumbnail, full photo,
	 * masks) together report about 100. The three progress fields keep the last percent seen per
	 * group, so callbacks send only the increase: 30 then 60 gives increases of 30 and 30,
	 * reported as 10 and 10.
	 */
	int divideValue=3;
	int mSmallProgress = 0;
	int mBigProgress = 0;
	int mMasksProgress = 0;
	
	/**
	 * The stored photo size after any rotation; every mask bitmap is scaled to this size so the
	 * masks line up with the uploaded photo.
	 */
	private int mOrginalPhotoWidth;									// the orginal photo Width
	private int mOrginalPhotoHeight;								// the orginal photo Height

	public CyvarenMessage() {
		super();
	}

	/**
	 * Decoding and compression run on the calling thread, while the ParseFile uploads continue in
	 * the background and report through listener. The source photo at backgroundPhotoUri is
	 * deleted at the end.
	 */
	public CyvarenMessage(final Context c, final List<MaskDrawView> mMaskViews, Uri backgroundPhotoUri,  final String nameList,
			final int orientation, final boolean isSentToSelf, final boolean isFromGallery, final Interfaces.ItaskProgress listener) {
		super();
		try {
			listener.onTaskProgress(0,null);
			Bitmap bitmapSmall = GraphicsUtils.getThumbnail(c, backgroundPhotoUri, 200);
			listener.onTaskProgress(5,null);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmapSmall.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			byte[] bitmapdata = bos.toByteArray();
			final ParseFile pFileSmall = new ParseFile("MessagePic.jpg",bitmapdata);
			listener.onTaskProgress(10,null);
			pFileSmall.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// Completion reports a zero progress step together with the save error, which
					// is null on success.
					listener.onTaskProgress(0,e);
				}
			},new ProgressCallback() {
				@Override
				public void done(Integer percentDone) {
					int progress = percentDone - mSmallProgress;
					mSmallProgress = percentDone;
					listener.onTaskProgress(progress/divideValue,null);
				}
			});
			put("thumbnailOriginalPhoto", pFileSmall);

			// The full photo is stored 540 pixels wide; a 1000x750 decode gives ratio 0.54 and
			// height 405.
			mOrginalPhotoWidth = 540;
			Bitmap originalBitmap = GraphicsUtils.getThumbnail(c, backgroundPhotoUri, 1000);
			L.d("originalBitmap width = "+originalBitmap.getWidth()+", originalBitmap height = "+originalBitmap.getHeight());

			// the new height keeps the aspect ratio at the fixed width
			double ratio = ((double)mOrginalPhotoWidth)/originalBitmap.getWidth();
			L.d("bitmap ratio = " + ratio);
			mOrginalPhotoHeight = (int) (originalBitmap.getHeight() * ratio);
			
			L.d("mOrginalPhotoWidth = "+mOrginalPhotoWidth + ", mOrginalPhotoHeight = "+mOrginalPhotoHeight);
			Bitmap bitmap = Bitmap.createScaledBitmap(originalBitmap, mOrginalPhotoWidth, mOrginalPhotoHeight, true);
			// Landscape results are turned into portrait, so the 540x405 example is rotated 90
			// degrees into 405x540.
			if (mOrginalPhotoWidth>mOrginalPhotoHeight){
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
				// swap width and height after the rotation
				mOrginalPhotoWidth += mOrginalPhotoHeight;
				mOrginalPhotoHeight = mOrginalPhotoWidth - mOrginalPhotoHeight;
				mOrginalPhotoWidth -= mOrginalPhotoHeight;
			}

			
			bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			bitmapdata = bos.toByteArray();
			final ParseFile pFile = new ParseFile("MessagePic.jpg",bitmapdata);
			pFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					listener.onTaskProgress(0,e);
				}
			},new ProgressCallback() {
				@Override
				public void done(Integer percentDone) {
					int progress = percentDone - mBigProgress;
					mBigProgress = percentDone;
					listener.onTaskProgress(progress/divideValue,null);
				}
			});
			put("originalPhoto", pFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Each mask is scaled to the final photo size and uploaded as PNG, which keeps
		// transparency. Index 0 fills the mask1 fields and any later index writes the mask2
		// fields.
		for (int i=0; i<mMaskViews.size();i++){
			MaskDrawView maskDrawView = mMaskViews.get(i);
			Bitmap bitmap = maskDrawView.getBitmap();

			bitmap = GraphicsUtils.scaleBitmap(bitmap, mOrginalPhotoWidth, mOrginalPhotoHeight);
			
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, bos);
			byte[] bitmapdata = bos.toByteArray();
			final ParseFile pFile = new ParseFile("MessagePic.png",bitmapdata);
			pFile.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					listener.onTaskProgress(0,e);
				}
			},new ProgressCallback() {
				@Override
				public void done(Integer percentDone) {
					// With two masks, each upload's percent is halved so that both masks together
					// span one group's share; they also share mMasksProgress.
					if (mMaskViews.size() > 1){
						percentDone = percentDone/2;
					}
					int progress = percentDone - mMasksProgress;
					mMasksProgress = percentDone;
					listener.onTaskProgress(progress/divideValue,null);
				}
			});
			if (i == 0){
				put("mask1Photo", pFile);
				MaskTriggerType.MaskTriggerTypeEnum triggerType = null;
				// Mask kind 1 becomes a likes-count trigger and kind 2 a timed trigger; any other
				// kind leaves the type null, so the trigger stores no count field.
				switch (maskDrawView.getMaskKind()){
				case 1:		// like it
					triggerType = MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes;
					break;
				case 2:		// peek view
					triggerType = MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec;
					break;
				}

				CyvarenTrigger trigger = new CyvarenTrigger(maskDrawView.mTriggerValue, triggerType, maskDrawView.mDefaultColorHex, maskDrawView.mPeekviewValue);
				put("Mask1Trigger",trigger);
			}
			else{
				put("mask2Photo", pFile);
				MaskTriggerType.MaskTriggerTypeEnum triggerType = null;
				switch (maskDrawView.getMaskKind()){
				case 1:		// like it
					triggerType = MaskTriggerType.MaskTriggerTypeEnum.numberOfLikes;
					break;
				case 2:		// peek view
					triggerType = MaskTriggerType.MaskTriggerTypeEnum.timeOutInSec;
					break;
				}
				CyvarenTrigger trigger = new CyvarenTrigger(maskDrawView.mTriggerValue, triggerType, maskDrawView.mDefaultColorHex, maskDrawView.mPeekviewValue);
				put("Mask2Trigger",trigger);
			}
		}

		// When the message is sent to self, the sender is a bare user object carrying only the
		// fixed object id from CyvarenApp, not the logged-in user.
		if (isSentToSelf==false){
			put("senderUserRef", CyvarenUser.getCurrentUser());
		}
		else{
			CyvarenUser cyvarenTestUser = new CyvarenUser();
			cyvarenTestUser.setObjectId(CyvarenApp.CYVAREN_TEST_USER_OBJ_ID);			// Cyvaren test user
			put("senderUserRef", cyvarenTestUser);
		}
		put("postToFollowers", false);
		put("statusRef", new MessageStatus(MessageStatus.MessageStatusEnum.unread));
		put("typeRef",new MessageType(MessageType.MessageTypeEnum.maskedPhoto));
		put("receiversNames",nameList);
		put("receiversNamesLower",nameList.toLowerCase(Locale.getDefault()));
		
		// The code depends on where the photo came from. Camera shots map 0 to 0, 90 or 270 to 1,
		// and 180 to 2. Gallery photos map 0 to 1, 90 or 270 to 0, and 180 to 2. Any other angle
		// keeps 0.
		int orientationType=0;
		if (!isFromGallery){
			switch (orientation){
			case 180:
				orientationType=2;
				break;
			case 90:
			case 270:
				orientationType=1;
				break;
			case 0:
				orientationType=0;
				break;
			}
		}
		else{
			switch (orientation){
			case 180:
				orientationType=2;
				break;
			case 90:
			case 270:
				orientationType=0;
				break;
			case 0:
				orientationType=1;
				break;
			}
		}
		L.d("photo orientation 3 = "+orientation);
		L.d("photo orientationType 3 = "+orientationType);
		put("orientationType",orientationType);
		
		// The source photo is removed once it has been encoded; a failing delete is only logged,
		// so the message is still built.
		try {
			c.getContentResolver().delete(backgroundPhotoUri, null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the uploaded file's URL, or null when the field was never set; the mask getters
	 * below follow the same rule.
	 */
	public String getThumbnailUrl(){
		ParseFile file = this.getParseFile("thumbnailOriginalPhoto");
		if (file != null){
			return file.getUrl();
		}
		return null;
	}
	
	public String getMask1Url(){
		ParseFile file = this.getParseFile("mask1Photo");
		if (file != null){
			return file.getUrl();
		}
		return null;
	}

	public String getMask2Url(){
		ParseFile file = this.getParseFile("mask2Photo");
		if (file != null){
			return file.getUrl();
		}
		return null;
	}
	
	/**
	 * Takes a field name such as "originalPhoto" or "mask1Photo" and returns its bytes, or null if
	 * the field is absent; getData fetches synchronously, so the call blocks until the data is
	 * available.
	 */
	public byte[] getPhotoByteArray(String photo) throws ParseException{
		ParseFile file = this.getParseFile(photo);
		byte[] returedByte = null;
		if (file != null){
			returedByte = file.getData();
			L.d("returedByte = "+returedByte.length);
		}
		return returedByte;
	}
	
	/**
	 * Decodes the stored full photo at its stored size, or returns null when the field is absent.
	 */
	public Bitmap getOriginalPhotoBitmap() throws ParseException{
		Bitmap originalBitmap = null;
		ParseFile original = this.getParseFile("originalPhoto");
		if (original != null){
			byte returedByte[] = original.getData();
			originalBitmap = BitmapFactory.decodeByteArray(returedByte, 0, returedByte.length);
		}
		return originalBitmap;
	}
	
	/**
	 * Downloads the full photo on an AsyncTask, places it in bg and forwards percent progress to
	 * listener; the originalPhoto field must be set, because its URL is read without a check.
	 */
	public void setOriginalPhotoBitmap(ImageView bg,final Interfaces.ItaskProgress listener) throws ParseException{
		ParseFile original = this.getParseFile("originalPhoto");
		new ImageDownloader(bg,listener).execute(original.getUrl());
	}
	
	public Bitmap getMask1PhotoBitmap() throws ParseException{
		Bitmap mask1Bitmap = null;
		ParseFile mask1 = this.getParseFile("mask1Photo");
		if (mask1 != null){
			byte returedByte[] = mask1.getData();
			mask1Bitmap = BitmapFactory.decodeByteArray(returedByte, 0, returedByte.length);
		}
		return mask1Bitmap;
	}
	
	public Bitmap getMask2PhotoBitmap() throws ParseException{
		Bitmap mask2Bitmap = null;
		ParseFile mask2 = this.getParseFile("mask2Photo");
		if (mask2 != null){
			byte returedByte[] = mask2.getData();
			mask2Bitmap = BitmapFactory.decodeByteArray(returedByte, 0, returedByte.length);
		}
		return mask2Bitmap;
	}
	
	/**
	 * Synchronous variant that fetches all three files on the calling thread and decodes each at
	 * half width and half height (inSampleSize 2). It always passes a three-slot list in the order
	 * thumbnail, mask1, mask2, with null for absent files.
	 */
	public void getThumbnail2(Interfaces.IthumbnailImagesReceived listener) throws ParseException{
		Bitmap originalBitmap = null;
		Bitmap mask1Bitmap = null;
		Bitmap mask2Bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outHeight=100;
		options.outWidth=100;
		options.inSampleSize=2;
		ParseFile original = this.getParseFile("thumbnailOriginalPhoto");
		if (original != null){
			byte returedByte[] = original.getData();
			originalBitmap = BitmapFactory.decodeByteArray(returedByte, 0, returedByte.length,options);
		}
		ParseFile mask1 = this.getParseFile("mask1Photo");
		if (mask1 != null){
			byte returedByte[] = mask1.getData();
			mask1Bitmap = BitmapFactory.decodeByteArray(returedByte, 0, returedByte.length, options);
		}
		ParseFile mask2 = this.getParseFile("mask2Photo");
		if (mask2 != null){
			byte returedByte[] = mask2.getData();
			mask2Bitmap = BitmapFactory.decodeByteArray(returedByte, 0, returedByte.length, options);
		}
		ArrayList<Bitmap> bitmapArray=new ArrayList<Bitmap>();
		bitmapArray.add(originalBitmap);
		bitmapArray.add(mask1Bitmap);
		bitmapArray.add(mask2Bitmap);
		listener.onThumbnailImagesReceived(bitmapArray,null);
	}

	/** Picasso holds its targets weakly, so the message keeps the thumbnail targets itself. */
	private final ArrayList<Target> mThumbnailTargets = new ArrayList<Target>();

	/**
	 * Adds the target to mThumbnailTargets and returns it, so each load can be written inline.
	 */
	private Target keep(Target target){
		mThumbnailTargets.add(target);
		return target;
	}

	/**
	 * Loads up to three thumbnails through Picasso into a fixed three-slot list and calls listener
	 * once every slot that has a URL is filled. Slots follow getThumbnailUrls, which drops missing
	 * files, so with no mask1 the mask2 URL sits in slot 1.
	 */
	public void getThumbnail(Context context,final Interfaces.IthumbnailImagesReceived listener) throws ParseException{
		final ArrayList<Bitmap> bitmapArray=new ArrayList<Bitmap>(3);           // The new returned array of bitmaps
		bitmapArray.add(0,null);
		bitmapArray.add(1,null);
		bitmapArray.add(2,null);
		final ArrayList<String> thumbnailUrls = getThumbnailUrls();				// The thumbnails URL list to download
		while (thumbnailUrls.size() < 3){										// missing urls are kept as empty slots
			thumbnailUrls.add(null);
		}
	
		// Whichever target finishes last fires the listener, because each one checks that every
		// slot with a URL is filled. For example, with URLs only in slots 0 and 1 and slot 1
		// loading first, target 0 then sees slot 1 filled and slot 2's URL null, and reports.
		// onBitmapFailed does nothing, so a failed load leaves its slot null and the listener is
		// not called.
		Picasso.with(context).load(thumbnailUrls.get(0)).into(keep(new Target() {
		    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		    	bitmapArray.set(0, bitmap);
		    	if (thumbnailUrls.get(1)==null){							// the second url is empty
					listener.onThumbnailImagesReceived(bitmapArray,null);
				}
		    	else{
		    		if (bitmapArray.get(1)!=null){
			    		if (thumbnailUrls.get(2)==null){					// the third url is empty
							listener.onThumbnailImagesReceived(bitmapArray,null);
						}else
				    		if (bitmapArray.get(2)!=null){
				    			listener.onThumbnailImagesReceived(bitmapArray,null);
				    		}
		    		}
		    	}
		    }
		    
		    @Override public void onBitmapFailed(Drawable errorDrawable) {}
		    
		    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
		}));
		
		// Slot 1 completes the set only when slot 0 is present and slot 2 is either loaded or has
		// no URL.
		Picasso.with(context).load(thumbnailUrls.get(1)).into(keep(new Target() {
		    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		    	bitmapArray.set(1, bitmap);
		    	if (bitmapArray.get(0)!=null){
			    	if (thumbnailUrls.get(2)==null){							// the third url is empty
						listener.onThumbnailImagesReceived(bitmapArray,null);
					}
			    	else
			    		if (bitmapArray.get(2)!=null){
				    		listener.onThumbnailImagesReceived(bitmapArray,null);
			    		}
		    	}
		    };
		    
		    @Override public void onBitmapFailed(Drawable errorDrawable) {}
		    
		    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
		}));

		// Slot 2 is the last slot in the list, so it reports whenever slots 0 and 1 are already
		// filled.
		Picasso.with(context).load(thumbnailUrls.get(2)).into(keep(new Target() {
		    @Override public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		    	bitmapArray.set(2, bitmap);
		    	if ((bitmapArray.get(0)!=null) && (bitmapArray.get(1)!=null)){
		    		listener.onThumbnailImagesReceived(bitmapArray,null);
		    	}
		    };
		    
		    @Override public void onBitmapFailed(Drawable errorDrawable) {}
		    
		    @Override public void onPrepareLoad(Drawable placeHolderDrawable) {}
		}));
	}
	
	/**
	 * Collects URLs in the order thumbnail, mask1, mask2, keeping only non-null ones longer than 2
	 * characters, so the result holds 0 to 3 entries with no gaps.
	 */
	public ArrayList<String> getThumbnailUrls(){
		final String originalUrl=getPicUrl("thumbnailOriginalPhoto");
		final String mask1Url=getPicUrl("mask1Photo");
		final String mask2Url=getPicUrl("mask2Photo");
		ArrayList<String> thumbnailArr=new ArrayList<String>();
		if (originalUrl!=null){
			if (originalUrl.length()> 2){
				thumbnailArr.add(originalUrl);
			}
		}
		if (mask1Url!=null){
			if (mask1Url.length()> 2){
				thumbnailArr.add(mask1Url);
			}
		}
		if (mask2Url!=null){
			if (mask2Url.length()> 2){
				thumbnailArr.add(mask2Url);
			}
		}
		return thumbnailArr;
	}
	
	public String getPicUrl(String picStr){
		ParseFile pic = this.getParseFile(picStr);
		if (pic != null){
			return pic.getUrl();
		}
		return null;
	}
	
	public String getReceiversNames(){
		return getString("receiversNames");
	}
	
	/**
	 * Lets a stream be read more than once. The first pass reads from the wrapped input and
	 * records every byte; at end of input the recording becomes a ByteBuffer that later passes
	 * read from.
	 */
	public class ReusableInputStream extends InputStream {
		  private ByteBuffer buffer;
		  private InputStream input;
		  private ByteArrayOutputStream output;

		  public ReusableInputStream(InputStream input) throws IOException {
		    this.input = input;
		    // available() is used only as the initial capacity; the output grows as needed.
		    this.output = new ByteArrayOutputStream(input.available());
		  }

		  public int read() throws IOException {
		    byte[] b = new byte[1];
		    read(b, 0, 1);
		    return b[0];
		  }

		  public int read(byte[] bytes) throws IOException {
		    return read(bytes, 0, bytes.length);
		  }

		  public int read(byte[] bytes, int offset, int length) throws IOException {
		    // On the first pass, a read of zero or fewer bytes counts as the end: the input is
		    // closed and the recorded copy takes its place.
		    if (buffer == null) {
		      length = input.read(bytes, offset, length);
		      if (length <= 0) {
		        input.close();
		        input = null;
		        buffer = ByteBuffer.wrap(output.toByteArray());
		        output = null;
		      }
		      else {
		        output.write(bytes, offset, length);
		      }
		    }
		    else {
		      // On later passes, a drained buffer is flipped: flip() sets the limit to the current
		      // position and rewinds to 0, so after this call returns -1 the next read starts the
		      // same bytes again.
		      length = Math.min(length, buffer.remaining());
		      if (length <= 0) {
		        buffer.flip();
		      }
		      else {
		        buffer.get(bytes, offset, length);
		      }
		    }
		    // Both passes signal the end with -1, so a caller looping until -1 sees exactly one
		    // full pass each time.
		    return length > 0 ? length : -1;
		  }
		}

	
	/**
	 * Fetches an image over HttpURLConnection on a background thread and shows it in the given
	 * ImageView once done.
	 */
	private class ImageDownloader extends AsyncTask<String, Integer, Bitmap> {

		Interfaces.ItaskProgress listener;
		ImageView bg;
		public ImageDownloader(ImageView bg,Interfaces.ItaskProgress listener) {
			this.bg = bg;
			this.listener = listener;
		}

	    @Override
	    protected Bitmap doInBackground(String... param) {
	        Bitmap bitmap = null;
			L.d("image url = "+param[0]);

			InputStream stream = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(param[0]);
				connection = (HttpURLConnection) url
						.openConnection();
		
				connection.connect();
		        int fileLength = connection.getContentLength();
				
		        // download the file
				stream = new ReusableInputStream(connection.getInputStream());
				// The loop drains the stream in 4096-byte chunks only to measure progress; the
				// ReusableInputStream keeps the bytes, so decodeStream below reads them again from
				// memory.
				byte data[] = new byte[4096];
				int total = 0;
				int count;
				L.d("stream size = "+stream.available());
				while ((count = stream.read(data)) != -1) {
					total += count;
					// publishing the progress....
					if (fileLength > 0) {
						// Percent of Content-Length, e.g. 4096 of 8192 bytes gives 50; when the
						// server sends no length (-1), nothing is published.
						publishProgress(total * 100 / fileLength);
					}
				}
				L.d("stream size = "+stream.available());
				bitmap = BitmapFactory.decodeStream(stream);
		    } catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
		
				try {
					if (stream != null) {
						stream.close();
					}
					if (connection != null) {
						connection.disconnect();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

	        // The result is null when the URL is malformed, the connection fails or the bytes do
	        // not decode.
	        return bitmap;
	    }
	
	    @Override
	    protected void onProgressUpdate(Integer... outs) {
	        super.onProgressUpdate(outs);
	        // Runs on the UI thread and forwards the latest percent with no error.
	        listener.onTaskProgress(outs[0],null);
	    }

	
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        Log.i("Async-Example", "onPostExecute Called");
	        // Runs on the UI thread; a failed download sets a null bitmap.
	        bg.setImageBitmap(result);
	
	    }
	
}

}
