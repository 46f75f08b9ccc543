/*
 * Writes bitmaps to PNG files and reports how many were written through an ISaveFile callback.
 * saveBitmaps works on a new thread, so its callback runs there; saveBitmap runs and calls back on
 * the caller's thread.
 */
package com.cyvaren.android.utils;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class IOUtils {

	public static interface ISaveFile{
		public void onFileSaveDone(int numOfFilesSaved);
	}

	public static void saveBitmaps(final ArrayList<Bitmap> bitmaps, final ISaveFile listener){
		new Thread(new Runnable() {

			@Override
			public void run() {
				FileOutputStream fos = null;
				int fileIndex = 0;
				for(Bitmap bmp : bitmaps){
					fileIndex++;
					// Files are numbered from 1, so three bitmaps produce names ending in 1, 2 and
					// 3.
					String fileName = "/sdcard/preeviootestmask" + fileIndex + ".png";

					try {
						fos = new FileOutputStream(fileName);
						// The quality argument is ignored for PNG, which is lossless.
						bmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
					} catch (Exception e) {
						e.printStackTrace();
						// Reports only the bitmaps saved before this one and stops. A failure on
						// the third bitmap reports 2.
						listener.onFileSaveDone(fileIndex-1);
						return;
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}	
				}
				// After a full pass the count equals the list size, and an empty list reports 0.
				listener.onFileSaveDone(fileIndex);
			}
		}).start();
	}

	/**
	 * Reports 1 on success or 0 on any exception.
	 */
	public static void saveBitmap(final Bitmap bitmap, final String filename, final ISaveFile listener) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(filename);
			bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
		} catch (Exception e) {
			e.printStackTrace();
			listener.onFileSaveDone(0);
			return;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		listener.onFileSaveDone(1);
	}

}
