// Stand-in for Fabric's Kit type (io.fabric.sdk.android.Kit), written from this app's callers:
// the thing Fabric.with takes. It carries no behaviour.
package io.fabric.sdk.android;

public abstract class Kit {
}
