/*
 * Thin wrappers over android.util.Log at the error, verbose, info and debug levels. The
 * one-argument forms use the shared tag, and the two-argument forms use the caller's tag instead.
 */
package com.cyvaren.android.utils;

import android.util.Log;

public class L {

	/**
	 * Android Log Manager
	 */
	
	
	static String TAG = "--CYVAREN_LOG--";
	
	public static void e (String e){
		Log.e(TAG, e);
	}
	public static void e (String TAG, String e){
		Log.e(TAG, e);
	}
	public static void v (String v){
		Log.v(TAG, v);
	}
	public static void v (String TAG, String v){
		Log.v(TAG, v);
	}
	public static void i (String TAG, String i){
		Log.i(TAG, i);
	}
	public static void i (String i){
		Log.i(TAG, i);
	}
	public static void d (String d){
		Log.d(TAG, d);
	}
	public static void d (String TAG, String d){
		Log.d(TAG, d);
	}
}
