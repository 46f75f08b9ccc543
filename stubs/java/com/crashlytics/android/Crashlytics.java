// Stand-in for Crashlytics crash reporting (com.crashlytics.android.Crashlytics), written from this
// app's callers: a Fabric kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
