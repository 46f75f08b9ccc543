// Stand-in for the support library's RenderScript context (android.support.v8.renderscript),
// written from this app's callers (SettingsView.blur). Here the work runs in plain Java, so the
// context holds nothing.
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
	public static RenderScript create(Context context) {
		return new RenderScript();
	}
}
