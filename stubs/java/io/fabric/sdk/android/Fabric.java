// Stand-in for Fabric's start-up entry point (io.fabric.sdk.android.Fabric), written from this
// app's callers. The kits are not started; the call is only logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
	public static void with(Context context, Kit... kits) {
		Log.d("Fabric", "with " + kits.length + " kit(s) (not started)");
	}
}
