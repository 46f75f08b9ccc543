/*
 * Build-wide boolean switches: DEBUG on, CYVAREN_DEV off, CHECK_FIELDS on.
 */
package com.cyvaren.android.constants;

public class Defines {

	public static final boolean DEBUG = true;
	public static final boolean CYVAREN_DEV = false;

	public static final boolean CHECK_FIELDS = true;

}
