// Stand-in for AppsFlyer's install and event tracking (com.appsflyer.AppsFlyerLib), written from
// this app's callers. Nothing is sent anywhere: the key is kept and each call is only logged.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
	private static final String TAG = "AppsFlyerLib";
	private static String sKey;

	public static void setAppsFlyerKey(String key) {
		sKey = key;
	}

	public static void sendTracking(Context context) {
		Log.d(TAG, "sendTracking (not sent), key set: " + (sKey != null));
	}

	public static void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
		Log.d(TAG, "trackEvent (not sent): " + eventName + " " + eventValues);
	}
}
