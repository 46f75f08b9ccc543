/*
 * Holds the permission name constants as static string fields.
 */
package com.cyvaren.android;

public final class Manifest {
	public static final class permission {
		public static final String FLASHLIGHT = "android.permission.FLASHLIGHT";
		public static final String C2D_MESSAGE = "com.cyvaren.android.permission.C2D_MESSAGE";
	}
}
