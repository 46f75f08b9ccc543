package com.cyvaren.android.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Loading, turning, scaling and saving of pictures. Callbacks are delivered on the main thread.
 */
public class GraphicsUtils {

	/**
	 * The longest side of a picture kept for zooming or saved from the camera; larger bitmaps
	 * cannot be drawn with hardware acceleration on many devices.
	 */
	private static final int MAX_PICTURE_SIDE = 2048;

	public interface IGetBitmapWithOrientation {
		/**
		 * @param bitmap - null if the picture could not be read
		 * @param orientation - the turn in degrees (0, 90, 180 or 270) that the picture's own data
		 *            asks for to stand upright
		 */
		public void onBitmapReady(Bitmap bitmap, int orientation);
	}

	public interface IGetImageFile {
		/**
		 * @param outputFile - the written picture, or null if it could not be written
		 */
		public void onImageSaved(File outputFile);
	}

	/**
	 * Loads the picture at uri for showing on the activity's screen. The listener is called from the
	 * main loop after the activity's window has had its first layout (so never from within the
	 * caller's onCreate), or next in the main loop if the window is already shown.
	 *
	 * @param turnUpright - turn the picture by the orientation its data asks for; callers that get
	 *            the orientation by other means pass false and get the picture as stored
	 * @param forZoom - keep up to MAX_PICTURE_SIDE pixels for zooming in; otherwise the picture is
	 *            scaled down to the screen's size
	 */
	public static void getBitmapFromURI(final Activity activity, final Uri uri, final boolean turnUpright,
			final boolean forZoom, final IGetBitmapWithOrientation listener) {
		Runnable load = new Runnable() {

			@Override
			public void run() {
				int orientation = getOrientation(activity, uri);
				Bitmap bitmap = null;
				try {
					DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
					int maxSide = forZoom ? MAX_PICTURE_SIDE : Math.max(metrics.widthPixels, metrics.heightPixels);
					bitmap = getThumbnail(activity, uri, maxSide);
					if (turnUpright && orientation != 0) {
						bitmap = transform(bitmap, orientation, false);
					}
				} catch (Exception e) {
					L.e("getBitmapFromURI - cannot load " + uri + ": " + e);
				} catch (OutOfMemoryError e) {
					L.e("getBitmapFromURI - out of memory loading " + uri);
				}
				listener.onBitmapReady(bitmap, orientation);
			}
		};
		// A task posted to a view that is not attached yet waits for the window's first layout,
		// which attaches it; then it goes to the main loop's handler.
		activity.getWindow().getDecorView().post(load);
	}

	/**
	 * Writes a picture to a file in the app's temporary directory, on a worker thread, and hands
	 * the file to the listener on the main thread (null if data is empty or cannot be written).
	 * Camera data is turned upright for the given display rotation (Display.getRotation()) of a
	 * screen drawn in portrait, with the camera mounted as usual (back 90, front 270 degrees), and
	 * a front camera shot is mirrored so it looks like its preview. Data that needs no turn, like a
	 * back camera shot at rotation 1 or the text screen's PNG, is written as it is.
	 *
	 * @param profilePicMode - true writes the profile picture's file, false the message picture's
	 */
	public static void saveBytesToImageFile(final byte[] data, final boolean profilePicMode,
			final boolean fromFrontCamera, final int displayRotation, final IGetImageFile listener) {
		if (data == null || data.length == 0) {
			L.e("saveBytesToImageFile - no picture data");
			deliverFile(listener, null);
			return;
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				File file = null;
				try {
					file = writePicture(data, profilePicMode ? "profile_picture" : "message_picture",
							fromFrontCamera, displayRotation);
				} catch (Exception e) {
					L.e("saveBytesToImageFile - cannot write the picture: " + e);
				} catch (OutOfMemoryError e) {
					L.e("saveBytesToImageFile - out of memory");
				}
				deliverFile(listener, file);
			}
		}).start();
	}

	/**
	 * Writes bitmap as a JPEG into the app's cache directory, replacing the previous one, and
	 * returns its Uri, which a ContentResolver can open. The file is not known to any content
	 * provider, so a ContentResolver delete on the Uri is refused and the file stays until it is
	 * replaced.
	 */
	public static Uri getImageUri(Context context, Bitmap bitmap) throws IOException {
		File file = new File(context.getCacheDir(), "masked_picture.jpg");
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				throw new IOException("cannot encode the picture");
			}
		} finally {
			out.close();
		}
		return Uri.fromFile(file);
	}

	/**
	 * Reads the picture at uri, scaled so that its longest side is at most maxSide (a smaller
	 * picture keeps its size).
	 *
	 * @return never null; a uri that holds no picture throws IOException
	 */
	public static Bitmap getThumbnail(Context context, Uri uri, int maxSide) throws FileNotFoundException, IOException {
		ContentResolver resolver = context.getContentResolver();

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		InputStream input = resolver.openInputStream(uri);
		try {
			BitmapFactory.decodeStream(input, null, bounds);
		} finally {
			input.close();
		}
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			throw new IOException("no picture at " + uri);
		}

		// Decodes at the smallest power-of-two reduction that is still at least maxSide long, and
		// scales the rest of the way below.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		int longest = Math.max(bounds.outWidth, bounds.outHeight);
		while (longest / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		input = resolver.openInputStream(uri);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(input, null, options);
		} finally {
			input.close();
		}
		if (bitmap == null) {
			throw new IOException("cannot decode the picture at " + uri);
		}

		longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longest > maxSide) {
			float scale = (float) maxSide / longest;
			bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		}
		return bitmap;
	}

	/**
	 * @return a copy of bitmap scaled to exactly width x height
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	private static File writePicture(byte[] data, String name, boolean fromFrontCamera, int displayRotation)
			throws IOException {
		int turn = fromFrontCamera ? (270 + displayRotation * 90) % 360 : (90 - displayRotation * 90 + 360) % 360;
		File dir = new File(System.getProperty("java.io.tmpdir"));
		FileOutputStream out;
		File file;

		if (turn == 0 && !fromFrontCamera) {
			boolean isPng = data.length > 3 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N'
					&& data[3] == 'G';
			file = new File(dir, name + (isPng ? ".png" : ".jpg"));
			out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			return file;
		}

		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_PICTURE_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
		if (bitmap == null) {
			throw new IOException("cannot decode the camera data");
		}
		bitmap = transform(bitmap, turn, fromFrontCamera);
		L.d("saveBytesToImageFile - turned " + turn + ", mirrored " + fromFrontCamera + ", " + bitmap.getWidth()
				+ "x" + bitmap.getHeight());

		file = new File(dir, name + ".jpg");
		out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				throw new IOException("cannot encode the picture");
			}
		} finally {
			out.close();
		}
		return file;
	}

	/**
	 * Turns bitmap clockwise by degrees, then mirrors it left to right if asked.
	 */
	private static Bitmap transform(Bitmap bitmap, int degrees, boolean mirror) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		if (mirror) {
			matrix.postScale(-1, 1);
		}
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * The turn a picture asks for: from the EXIF data of a file, or from the MediaStore's
	 * orientation column for a gallery picture. 0 when unknown.
	 */
	private static int getOrientation(Context context, Uri uri) {
		try {
			if ("file".equals(uri.getScheme())) {
				ExifInterface exif = new ExifInterface(uri.getPath());
				switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
				}
			}
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						return cursor.getInt(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Exception e) {
			L.d("getOrientation - unknown for " + uri + ": " + e);
		}
		return 0;
	}

	private static void deliverFile(final IGetImageFile listener, final File file) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				listener.onImageSaved(file);
			}
		});
	}
}
